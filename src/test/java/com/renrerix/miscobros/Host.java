package com.renrerix.miscobros;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.StandInServer;

/** What the tests share: the stand-in server, the account of stubs/users.json, waiting. */
final class Host {
  static final String EMAIL = "marta@studio.example";
  static final String PASSWORD = "clave-de-marta";
  static final String USER_ID = "5f0e7c3a-2b1d-4c8e-9a6f-1d2e3f4a5b6c";
  static final String DATABASE = "mis-cobros-" + USER_ID + ".db";

  private Host() {}

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  static void server() throws Exception {
    StandInServer.start();
  }

  /** Signs the account in, as LoginActivity would, and saves its session. */
  static JSONObject signedIn() throws Exception {
    server();
    JSONObject session = SupabaseAuth.signIn(EMAIL, PASSWORD);
    new SessionStore(context()).save(session);
    return session;
  }

  /** Runs the main looper until the condition holds, while the app's workers go on. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }
}
