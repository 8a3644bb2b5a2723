package com.renrerix.miscobros;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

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

  /** Every TextView (buttons too) under the activity's content, in order. */
  static List<TextView> texts(Activity activity) {
    List<TextView> found = new ArrayList<>();
    collect(activity.findViewById(android.R.id.content), found);
    return found;
  }

  private static void collect(View view, List<TextView> found) {
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collect(((ViewGroup) view).getChildAt(index), found);
      }
    }
  }

  /** The first shown view whose text starts with the given one. */
  static TextView view(Activity activity, String text) {
    for (TextView view : texts(activity)) {
      if (view.isShown() && view.getText().toString().startsWith(text)) return view;
    }
    return null;
  }

  static void click(Activity activity, String text) {
    TextView view = view(activity, text);
    assertTrue("no " + text, view != null);
    view.performClick();
  }

  /** The Dart side's call of a method on a channel, and what the app answers. */
  static final class Call implements MethodChannel.Result {
    volatile boolean done;
    Object value;
    String code;
    String message;

    Call(FlutterActivity activity, String channel, String method, Object arguments) {
      activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, this);
    }

    Call answered() throws InterruptedException {
      await(() -> done);
      return this;
    }

    @Override public void success(Object result) { value = result; done = true; }
    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
      code = errorCode;
      message = errorMessage;
      done = true;
    }
    @Override public void notImplemented() { code = "not_implemented"; done = true; }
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
