/*
 * Exercises PhoneLoginActivity through its phone_auth method channel the way the Flutter side
 * would, with the methods lookup, register, signIn and forget. Each test checks an answer's value
 * or error code, the stored session and the activity started next. Host.server is prepared before
 * the page is built, and call packs string pairs into the argument map sent on the channel. A
 * successful register or sign-in finishes the page and opens MainActivity.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
  private static final String CHANNEL = "miscobros/phone_auth";
  private PhoneLoginActivity activity;

  @Before
  public void open() throws Exception {
    Host.server();
    activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
  }

  /**
   * Reads pairs as key, value, key, value, so call("lookup", "phone", x) sends {phone=x}; the
   * pairs must come in an even count.
   */
  private Host.Call call(String method, String... pairs) throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    for (int index = 0; index < pairs.length; index += 2) arguments.put(pairs[index], pairs[index + 1]);
    return new Host.Call(activity, CHANNEL, method, arguments).answered();
  }

  /**
   * Makes a number unlikely to exist yet: +5037 plus the low seven digits of nanoTime,
   * zero-padded; 123456789012345 % 10_000_000 = 9012345 gives +50379012345.
   */
  private static String newPhone() {
    return "+5037" + String.format("%07d", System.nanoTime() % 10_000_000);
  }

  @Test
  public void registerThenSignInByPhone() throws Exception {
    String phone = newPhone();
    // The username comes from the phone's hash, so each run's new phone gets its own name.
    String username = "u" + Math.abs(phone.hashCode());
    // lookup answers false for an unused number and true once it has been registered.
    assertEquals(false, call("lookup", "phone", phone).value);
    Host.Call registered = call("register", "phone", phone, "username", username,
      "password", "ñandú-72", "name", "  Luis Pérez ");
    // A null code means the call was answered without an error.
    assertEquals(null, registered.code);
    assertTrue(activity.isFinishing());
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertEquals("Luis Pérez", new SessionStore(activity).read().getJSONObject("user")
      .getJSONObject("app_metadata").getString("nombre"));
    assertEquals(true, call("lookup", "phone", phone).value);

    // Clearing the session and rebuilding the page shows that sign-in works on its own, apart from
    // registration.
    new SessionStore(activity).clear();
    activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
    assertEquals(null, call("signIn", "phone", phone, "username", username, "password", "ñandú-72").code);
    assertTrue(new SessionStore(activity).hasSession());
  }

  @Test
  public void badInputWrongPasswordAndTakenAccountAnswerTheirCodes() throws Exception {
    // A number without the leading + is invalid_input; the sign-in with a capitalised username and
    // the register with a blank name fail the same way.
    assertEquals("invalid_input", call("lookup", "phone", "50370001111").code);
    assertEquals("invalid_input", call("signIn", "phone", "+50370001111", "username", "Marta",
      "password", "x").code);
    assertEquals("invalid_input", call("register", "phone", newPhone(), "username", "nuevo",
      "password", "x", "name", " ").code);
    assertEquals("not_implemented", call("forget").code);
    // A well-formed request with the wrong password is invalid_credentials, not invalid_input.
    assertEquals("invalid_credentials", call("signIn", "phone", "+50370001111", "username", "marta",
      "password", "otra").code);
    // The right password with another account's username is no sign-in either.
    assertEquals("invalid_credentials", call("signIn", "phone", "+50370001111", "username", "otro",
      "password", Host.PASSWORD).code);
    // Registering a phone or a username that already exists is register_rejected.
    assertEquals("register_rejected", call("register", "phone", "+50370001111", "username",
      "otro_nombre", "password", "x", "name", "Otra").code);
    assertEquals("register_rejected", call("register", "phone", newPhone(), "username", "marta",
      "password", "x", "name", "Otra").code);
    // None of the failed calls leaves a session behind.
    assertFalse(new SessionStore(activity).hasSession());
  }

  @Test
  public void aSavedSessionSkipsToMain() throws Exception {
    // With a session already stored, the page finishes as soon as it is created and opens
    // MainActivity.
    Host.signedIn();
    activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
    assertTrue(activity.isFinishing());
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
