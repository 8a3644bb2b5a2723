package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  @Before
  public void serverUp() throws Exception {
    Host.server();
  }

  /** Fills the login form, taps "Iniciar sesión" and waits for its answer. */
  private static LoginActivity signIn(String email, String password) throws Exception {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) Host.texts(activity).get(1)).setText(email);
    ((EditText) Host.texts(activity).get(2)).setText(password);
    Host.click(activity, "Iniciar sesión");
    TextView signIn = Host.texts(activity).get(3);
    // Two outcomes end the wait: the activity finishing, as after a successful sign-in, or the
    // button turning enabled again, as after an answer that keeps the user on the form.
    Host.await(() -> activity.isFinishing() || signIn.isEnabled());
    return activity;
  }

  private static String status(LoginActivity activity) {
    return Host.texts(activity).get(4).getText().toString();
  }

  @Test
  public void emailSignInSavesTheSessionAndOpensMain() throws Exception {
    LoginActivity activity = signIn(Host.EMAIL, Host.PASSWORD);
    assertTrue(activity.isFinishing());
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The session the server returns nests the account under "user", so the saved id proves that
    // the server's answer was stored.
    assertEquals(Host.USER_ID, new SessionStore(activity).read().getJSONObject("user").getString("id"));
  }

  @Test
  public void emptyFieldWrongPasswordAndNoServerEachTellTheirMessage() throws Exception {
    assertEquals("Ingresa tu correo y contraseña.", status(signIn(Host.EMAIL, "")));
    LoginActivity wrong = signIn(Host.EMAIL, "otra-clave");
    assertEquals("Revisa el correo y la contraseña.", status(wrong));
    assertFalse(new SessionStore(wrong).hasSession());
    System.setProperty(StandInServer.OFFLINE, "true");
    try {
      assertEquals("No se pudo conectar al Dell. Revisa tu conexión e inténtalo de nuevo.",
        status(signIn(Host.EMAIL, Host.PASSWORD)));
    } finally {
      System.clearProperty(StandInServer.OFFLINE);
    }
  }

  @Test
  public void tooManyFailuresAreRateLimited() throws Exception {
    // The server counts failures by login for the whole JVM, so a fresh address keeps earlier
    // tests' failures out of this count.
    String email = "nadie-" + System.nanoTime() + "@studio.example";
    for (int attempt = 0; attempt < 5; attempt++) {
      assertEquals("Revisa el correo y la contraseña.", status(signIn(email, "x")));
    }
    // The server starts refusing a login with 429 once it has five failures in a row, and the app
    // shows that as a generic server error rather than as wrong credentials.
    assertEquals("El servidor no pudo completar el acceso. Inténtalo de nuevo.",
      status(signIn(email, "x")));
  }

  @Test
  public void savedSessionIsRefreshedAndOpensMain() throws Exception {
    JSONObject saved = Host.signedIn();
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Host.await(activity::isFinishing);
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The server drops each refresh token it accepts and issues a new one, so a changed token
    // proves that a refresh took place.
    assertNotEquals(saved.getString("refresh_token"),
      new SessionStore(activity).read().getString("refresh_token"));
  }

  @Test
  public void refusedRefreshClearsTheSessionAndAsksToSignIn() throws Exception {
    SessionStore store = new SessionStore(Host.context());
    // The server never issued "vencido", so its refresh grant is refused with 400 invalid_grant.
    store.save(Host.signedIn().put("refresh_token", "vencido"));
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Host.await(() -> Host.texts(activity).get(3).isEnabled());
    assertEquals("Tu sesión venció. Vuelve a iniciar sesión.", status(activity));
    assertFalse(store.hasSession());
  }

  @Test
  public void clientsRefreshAnExpiredSessionOrAfterA401Once() throws Exception {
    SessionStore store = new SessionStore(Host.context());
    JSONObject first = Host.signedIn();
    // An expires_at of 1 second after the epoch makes the stored session already expired, so the
    // client must refresh before the request. The codigo filter matches no row, which gives the
    // empty array.
    store.save(new JSONObject(first.toString()).put("expires_at", 1));
    SupabaseClients clients = new SupabaseClients(store);
    assertEquals(0, clients.requestResource("GET", "agenda", "?select=id&codigo=eq.none", null, null).length());
    JSONObject second = store.read();
    assertNotEquals(first.getString("refresh_token"), second.getString("refresh_token"));

    // The server rejects an unknown access token with 401, so the refresh can only come from the
    // client reacting to that answer.
    store.save(new JSONObject(second.toString()).put("access_token", "desconocido"));
    clients.requestResource("GET", "agenda", "?select=id", null, null);
    assertNotEquals(second.getString("refresh_token"), store.read().getString("refresh_token"));

    // With both tokens unknown, the 401 leads to a refused refresh, which surfaces as
    // LoginRequired.
    store.save(new JSONObject(store.read().toString()).put("access_token", "desconocido")
      .put("refresh_token", "vencido"));
    try {
      clients.requestResource("GET", "agenda", "?select=id", null, null);
      fail();
    } catch (SupabaseClients.LoginRequired expected) {
      // The refresh was refused.
    }
    // With no session stored at all, the request also ends in LoginRequired, and nothing is
    // written back to the store.
    store.clear();
    try {
      clients.requestResource("GET", "agenda", "?select=id", null, null);
      fail();
    } catch (SupabaseClients.LoginRequired expected) {
      assertNull(store.read());
    }
  }
}
