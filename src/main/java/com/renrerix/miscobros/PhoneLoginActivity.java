/*
 * Hosts a Flutter phone-login screen and answers its calls on the "miscobros/phone_auth" channel.
 * A saved session skips straight to MainActivity. Each call is checked on the UI thread first,
 * then lookup, register or signIn runs on one worker thread. The reply goes back through result on
 * the UI thread as a success or a short error code.
 */
package com.renrerix.miscobros;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fachada básica del acceso por celular; la interfaz vive en Flutter. */
public final class PhoneLoginActivity extends FlutterActivity {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private MethodChannel phoneChannel;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A saved session goes straight to MainActivity and closes this screen.
    if (new SessionStore(this).hasSession()) {
      startActivity(new Intent(this, MainActivity.class));
      finish();
    }
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    phoneChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
      "miscobros/phone_auth");
    phoneChannel.setMethodCallHandler((call, result) -> {
      boolean checking = call.method.equals("lookup");
      boolean registering = call.method.equals("register");
      // Only lookup, register and signIn are handled. Any other method name gets notImplemented.
      if (!checking && !registering && !call.method.equals("signIn")) {
        result.notImplemented();
        return;
      }
      if (!SupabaseAuth.configured()) {
        result.error("not_configured", null, null);
        return;
      }
      String phone = call.argument("phone");
      String username = call.argument("username");
      String password = call.argument("password");
      String name = call.argument("name");
      // Phone needs "+", a first digit 1–9 and 7–14 more digits, so 8 to 15 digits in all. Lookup
      // needs only the phone. Register and signIn also need a 3–32 character username of
      // lower-case letters, digits or "_", and a non-empty password of at most 72 UTF-8 bytes: 36
      // "ñ" (72 bytes) pass, 37 fail. Register also needs a non-blank name.
      if (phone == null || !phone.matches("\\+[1-9][0-9]{7,14}")
          || (!checking && (username == null || !username.matches("[a-z0-9_]{3,32}")
            || password == null || password.isEmpty()
            || password.getBytes(StandardCharsets.UTF_8).length > 72))
          || (registering && (name == null || name.trim().isEmpty()))) {
        result.error("invalid_input", null, null);
        return;
      }
      worker.execute(() -> {
        try {
          if (checking) {
            boolean registered = SupabaseAuth.phoneRegistered(phone);
            // The Flutter result is answered on the main thread.
            runOnUiThread(() -> result.success(registered));
            return;
          }
          new SessionStore(this)
            .save(SupabaseAuth.passwordSession(phone, username, password,
              registering ? name.trim() : null));
          runOnUiThread(() -> {
            // If the activity is already gone, result is never answered.
            if (isDestroyed() || isFinishing()) return;
            result.success(null);
            startActivity(new Intent(this, MainActivity.class));
            finish();
          });
        } catch (SupabaseAuth.Rejected rejected) {
          // Rate limiting wins first. A conflict counts only for register, and invalid credentials
          // only for register or signIn. Everything else, including rejected lookups, becomes
          // server_error.
          runOnUiThread(() -> result.error(
            rejected.rateLimited() ? "rate_limited"
              : registering && rejected.conflict() ? "register_rejected"
              : !checking && rejected.invalidCredentials() ? "invalid_credentials" : "server_error",
            null, null));
        } catch (IOException connection) {
          runOnUiThread(() -> result.error("connection_error", null, null));
        } catch (Exception storage) {
          runOnUiThread(() -> result.error("server_error", null, null));
        }
      });
    });
  }

  @Override
  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    // Detaches the handler so channel calls arriving after engine cleanup don't reach this
    // activity.
    if (phoneChannel != null) phoneChannel.setMethodCallHandler(null);
    super.cleanUpFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }
}
