/*
 * Builds an email-and-password sign-in screen in code. On start it either disables sign-in when
 * the backend isn't configured or, if a session is saved, tries to refresh it right away.
 * authenticate does the network and storage work on a single worker thread. It posts the outcome
 * back to the UI thread, either opening MainActivity and finishing, or re-enabling the button with
 * a message. A null email marks the saved-session refresh path.
 */
package com.renrerix.miscobros;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LoginActivity extends Activity {
  /**
   * One thread runs the attempts one after another. It is shut down in onDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private SessionStore store;
  private EditText email;
  private EditText password;
  private TextView status;
  private Button signIn;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    store = new SessionStore(this);

    ScrollView scroll = new ScrollView(this);
    scroll.setFitsSystemWindows(true);
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    // Converts 24 dp into pixels for the current screen density.
    int pad = Math.round(24 * getResources().getDisplayMetrics().density);
    form.setPadding(pad, pad, pad, pad);
    scroll.addView(form);

    TextView title = new TextView(this);
    title.setText("MisCobros");
    title.setTextSize(32);
    form.addView(title);

    email = input(form, "Correo electrónico", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    password = input(form, "Contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    email.setAutofillHints("emailAddress");
    password.setAutofillHints("password");

    signIn = new Button(this);
    signIn.setText("Iniciar sesión");
    signIn.setOnClickListener(view -> {
      String value = email.getText().toString().trim();
      String secret = password.getText().toString();
      if (value.isEmpty() || secret.isEmpty()) {
        status.setText("Ingresa tu correo y contraseña.");
        return;
      }
      // The field is cleared before the request. The local secret keeps the only copy for the
      // call.
      password.getText().clear();
      authenticate(value, secret);
    });
    form.addView(signIn);

    status = new TextView(this);
    status.setTextSize(16);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    form.addView(status);
    setContentView(scroll);

    if (!SupabaseAuth.configured()) {
      status.setText("Falta configurar la conexión al Supabase de MisCobros.");
      signIn.setEnabled(false);
    } else if (store.hasSession()) {
      // Null arguments select the refresh path in authenticate.
      authenticate(null, null);
    }
  }

  private EditText input(LinearLayout form, String hint, int type) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setInputType(type);
    // With saving off, the framework doesn't restore the typed email or password after the
    // activity is recreated.
    field.setSaveEnabled(false);
    form.addView(field);
    return field;
  }

  private void authenticate(String value, String secret) {
    boolean refresh = value == null;
    // The button stays disabled until message() re-enables it or the activity finishes, so a
    // second attempt can't start meanwhile.
    signIn.setEnabled(false);
    status.setText(refresh ? "Comprobando tu sesión…" : "Iniciando sesión…");
    worker.execute(() -> {
      try {
        JSONObject saved = refresh ? store.read() : null;
        if (!refresh) {
          store.save(SupabaseAuth.signIn(value, secret));
        } else if (saved == null) {
          message("Vuelve a iniciar sesión.");
          return;
        } else {
          JSONObject replacement = null;
          try {
            // Only IOException is swallowed here. A Rejected from the server goes to the outer
            // catch, and a missing refresh_token throws a JSON exception that lands in the last
            // catch.
            replacement = SupabaseAuth.refresh(saved.getString("refresh_token"));
          } catch (IOException transientFailure) {
            // Si el Dell no responde, se sigue con la sesión guardada.
          }
          if (replacement != null) {
            store.save(replacement);
          }
        }
        runOnUiThread(() -> {
          // The activity may have been closed while the worker ran, so navigation only happens
          // while it is still live.
          if (!isFinishing() && !isDestroyed()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
          }
        });
      } catch (SupabaseAuth.Rejected rejected) {
        // The saved session is cleared only when a refresh is rejected for invalid credentials.
        // Other server refusals keep it for a later retry.
        if (refresh && rejected.invalidCredentials()) {
          store.clear();
        }
        message(rejected.invalidCredentials()
          ? (refresh ? "Tu sesión venció. Vuelve a iniciar sesión."
            : "Revisa el correo y la contraseña.")
          : "El servidor no pudo completar el acceso. Inténtalo de nuevo.");
      } catch (IOException connectionFailure) {
        message("No se pudo conectar al Dell. Revisa tu conexión e inténtalo de nuevo.");
      } catch (Exception storageFailure) {
        message("No se pudo guardar o recuperar la sesión.");
      }
    });
  }

  private void message(String text) {
    runOnUiThread(() -> {
      // Views of a destroyed activity aren't touched.
      if (isDestroyed()) return;
      signIn.setEnabled(true);
      status.setText(text);
    });
  }

  @Override
  protected void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }
}
