/*
 * Drives MainActivity under Robolectric with a stored session to check the client list, sign-out,
 * the new-client form with its route and fare, and the weekly pickup schedule. Each test first
 * lets Host prepare state, builds the activity, and acts through Host.click and the shadows of the
 * dialogs it opens. It then checks the screen text, the local tables through Host.count, and the
 * remote tables through SupabaseClients or TripAgenda.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * Runs before every test so MainActivity opens signed in and does not hand over to
   * LoginActivity.
   */
  @Before
  public void signedIn() throws Exception {
    Host.signedIn();
  }

  /**
   * Walks the candidates in order and returns the first one Host.view finds on screen, or null
   * when none shows; with candidates ("A", "B") and only "B" displayed it returns "B", and an
   * earlier candidate wins when several are visible.
   */
  private static String status(MainActivity main, String... candidates) {
    for (String text : candidates) if (Host.view(main, text) != null) return text;
    return null;
  }

  @Test
  public void listsClientsAndSignsOut() throws Exception {
    // Host.route takes the client's phone and a fare in cents and returns a ride id; this seeds
    // the row and route line the list must show.
    Host.route("+50373334444", 300L);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The row label holds the name, a line break, the flag and the number grouped as +503 7333
    // 4444, so it is matched as one string.
    assertTrue(Host.view(main, "Ana\n\uD83C\uDDF8\uD83C\uDDFB  +503 7333 4444") != null);
    assertTrue(Host.view(main, Host.ORIGIN + " → " + Host.DESTINATION) != null);
    // After sign-out the session is gone, LoginActivity is the next started activity, and a
    // freshly built MainActivity finishes at once because no session remains.
    Host.click(main, "Cerrar sesión");
    assertFalse(new SessionStore(main).hasSession());
    assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
  }

  @Test
  public void newClientWithRouteIsSavedOnlyWhenComplete() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.click(main, "Nuevo cliente");
    // Each Guardar click stops at the first failing check, so the messages come in the order name,
    // phone, route as the form is filled step by step.
    Host.click(main, "Guardar");
    assertTrue(Host.view(main, "Escribe el nombre del cliente.") != null);
    ((EditText) Host.texts(main).stream().filter(view -> "Nombre del cliente".contentEquals(view.getHint() == null ? "" : view.getHint())).findFirst().get()).setText("Rosa");
    EditText phone = (EditText) Host.texts(main).stream().filter(view -> "Celular".contentEquals(view.getHint() == null ? "" : view.getHint())).findFirst().get();
    // Six digits under the default country fail the phone check.
    phone.setText("7444 55");
    Host.click(main, "Guardar");
    assertTrue(Host.view(main, "Revisa el celular del cliente.") != null);

    // The country is El Salvador, chosen from the list; the number is formatted as it is typed.
    Host.click(main, "\uD83C\uDDFA\uD83C\uDDF8");
    AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
    CharSequence[] items = shadowOf(countries).getItems();
    // The country is found by its label rather than a fixed index, so reordering the list does not
    // change which item is clicked.
    shadowOf(countries).clickOnItem(Arrays.asList(items).indexOf(Arrays.stream(items).filter(item -> item.toString().contains("El Salvador")).findFirst().get()));
    phone.setText("74445555");
    // Eight raw digits come back grouped four and four, 74445555 as "7444 5555", showing the
    // formatter runs on each change once the country is chosen.
    assertEquals("7444 5555", phone.getText().toString());
    Host.click(main, "Guardar");
    assertTrue(Host.view(main, "Elige el origen y el destino.") != null);

    Host.click(main, "Elegir origen");
    Intent picker = shadowOf(main).getNextStartedActivity();
    // No origin has been chosen yet, so the picker is started without a ride_origin extra.
    assertFalse(picker.hasExtra("ride_origin"));
    // receiveResult hands back the picker's "address" extra as if the user had picked it; the
    // destination is filled the same way below.
    shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("address", "Calle Arce 1"));
    Host.click(main, "Elegir destino");
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("address", "Playa El Tunco"));
    Host.click(main, "Ver ruta");
    Intent preview = shadowOf(main).getNextStartedActivity();
    // The preview is started with ride_preview set and carries the chosen destination.
    assertTrue(preview.getBooleanExtra("ride_preview", false));
    assertEquals("Playa El Tunco", preview.getStringExtra("ride_destination"));
    ((EditText) Host.texts(main).stream().filter(view -> "Tarifa en dólares".contentEquals(view.getHint() == null ? "" : view.getHint())).findFirst().get()).setText("4.5");
    // Nothing is written to the local clients table before the final save, although every earlier
    // check has passed.
    assertEquals(0, Host.count("SELECT COUNT(*) FROM clients"));
    Host.click(main, "Guardar");
    // The save completes asynchronously, so the test waits for the confirmation text before
    // reading any table.
    Host.await(() -> Host.view(main, "Cliente guardado.") != null);
    // Expects one joined row: the phone stored as +503 plus the eight digits, remote_saved set,
    // both addresses kept and a route code beginning with R.
    String route = String.valueOf(Host.count("SELECT 1 FROM rides r JOIN clients c ON c.id=r.client WHERE c.phone='+50374445555' "
      + "AND c.remote_saved=1 AND r.origin='Calle Arce 1' AND r.destination='Playa El Tunco' AND r.route_code LIKE 'R%'"));
    assertEquals("1", route);
    SupabaseClients remote = new SupabaseClients(new SessionStore(main));
    // The fare typed as 4.5 dollars reaches the remote rutas table as 450 cents; ordering by
    // codigo descending reads the newest route to that destination.
    assertEquals(450, remote.requestResource("GET", "rutas", "?select=tarifa_centavos&destino=eq.Playa%20El%20Tunco&order=codigo.desc",
      null, null).getJSONObject(0).getLong("tarifa_centavos"));
  }

  @Test
  public void weeklyScheduleReviewsAndPutsPickupsInTheAgenda() throws Exception {
    Host.route("+50375556666", 300L);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.click(main, "Programar");
    // Confirming the day list with nothing ticked must show the weekday message instead of moving
    // on to the time.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work posted to the main looper so the message is on screen before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Host.view(main, "Elige al menos un día de la semana.") != null);

    Host.click(main, "Programar");
    AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
    LocalDate today = LocalDate.now();
    // Turns tomorrow's ISO weekday (Monday 1 to Sunday 7) into a zero-based list position, so a
    // Monday-first list gets item 2 when tomorrow is a Wednesday.
    int weekday = today.plusDays(1).getDayOfWeek().getValue() - 1;
    days.getListView().performItemClick(days.getListView(), weekday, weekday);
    days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
    // Sets a 7:30 pickup, which the review dialog must repeat.
    time.updateTime(7, 30);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The review dialog appears after the time is confirmed but not within the click, so the test
    // waits until the latest dialog is a different one.
    Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != time);
    AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
    // The failure text carries the review's message and title so a mismatch shows what was
    // actually displayed.
    assertTrue(String.valueOf(shadowOf(review).getMessage()) + shadowOf(review).getTitle(), String.valueOf(shadowOf(review).getMessage()).contains("7:30"));
    review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Once confirmed, an agenda row with the client's name and a route code starting with R shows
    // up.
    Host.await(() -> Host.view(main, "Ana · R") != null);
    // Tomorrow at 7:30 in the device's zone, as epoch milliseconds, must equal a pickup time
    // stored in the remote agenda exactly.
    long pickup = today.plusDays(1).atTime(7, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    assertTrue(new TripAgenda(new SupabaseClients(new SessionStore(main))).upcoming().stream()
      .anyMatch(trip -> trip.pickupAt == pickup && trip.passenger.equals("Ana")));
  }
}
