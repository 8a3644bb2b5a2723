/*
 * Robolectric tests of the trip alarms driven by the agenda. Pickups scheduled on the server and
 * shown by MainActivity, opened with open_agenda, get prepare and depart alarms unless suspended.
 * The alarms are dropped once a trip has started elsewhere, and the row's Iniciar button opens the
 * ride. TripAlarms.update also arms alarms directly; their broadcasts post a notice only once, are
 * rearmed after boot, and announce a changed road estimate. Armed alarms are read back from
 * ShadowAlarmManager through the trip extra of each saved intent.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  @Before
  public void allowed() {
    // Each test runs with location and notification permissions granted and exact alarms allowed,
    // so the code under test is not stopped by their absence.
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf(Host.context().getSystemService(AlarmManager.class));
  }

  /** The phases armed for a trip. */
  private static List<String> armed(String trip) {
    // Each scheduled alarm's PendingIntent is turned back into its saved intent. Those whose trip
    // extra matches are kept, and their actions are returned sorted, so the result does not depend
    // on the order of scheduling.
    return alarms().getScheduledAlarms().stream().map(alarm -> shadowOf(alarm.operation).getSavedIntent())
      .filter(intent -> trip.equals(intent.getStringExtra("trip"))).map(Intent::getAction).sorted().toList();
  }

  @Test
  public void agendaShowsDeparturesArmsAlarmsAndStartsATrip() throws Exception {
    Host.signedIn();
    long ride = Host.route("+50376667777", 300L);
    Host.locations().simulateLocation(Host.fix(13.60, -89.25, 1));
    SupabaseClients remote = new SupabaseClients(new SessionStore(Host.context()));
    String code = Host.value("SELECT route_code FROM rides WHERE id=?", Long.toString(ride));
    // Three pickups three hours ahead, 0, 1 and 2 seconds apart, so whole seconds tell them apart.
    long pickup = System.currentTimeMillis() + 3 * 3_600_000;
    new TripAgenda(remote).schedule(code, "Ana", Host.ORIGIN, Host.DESTINATION, List.of(pickup, pickup + 1000, pickup + 2000));
    String[] ids = new String[3];
    for (TripAgenda.Trip trip : new TripAgenda(remote).upcoming()) {
      // The offset in seconds picks the slot: a pickup at pickup + 2000 gives 2000 / 1000 = 2.
      // Rows of other routes are skipped by their code.
      if (trip.code.equals(code)) ids[(int) (trip.pickupAt - pickup) / 1000] = trip.id;
    }
    // The second pickup is suspended directly on the server, so the agenda must arm nothing for
    // it.
    remote.requestResource("PATCH", "agenda", "?id=eq." + ids[1], new JSONObject().put("suspendida", true), null);

    MainActivity main = Robolectric.buildActivity(MainActivity.class,
      new Intent(Host.context(), MainActivity.class).putExtra("open_agenda", true)).setup().get();
    Host.await(() -> Host.view(main, "Cargando agenda") == null);
    // The departure computed for the first trip must fall within the hour before its pickup.
    long departure = TripAlarms.departureTime(main, ids[0]);
    assertTrue(departure < pickup && departure > pickup - 3_600_000);
    // Sorted actions put depart before prepare.
    assertEquals(List.of("depart", "prepare"), armed(ids[0]));
    assertEquals(List.of(), armed(ids[1]));
    assertEquals(List.of("depart", "prepare"), armed(ids[2]));
    assertTrue(Host.view(main, "Ana · " + code + "\nRecogida: ") != null);

    // The last trip is started elsewhere: the next look at the agenda drops its alarms.
    new TripAgenda(remote).markStarted(ids[2], System.currentTimeMillis());
    // Tapping Agenda again reloads from the server, where the third trip now has a start time.
    Host.click(main, "Agenda");
    Host.await(() -> Host.view(main, "Cargando agenda") == null);
    assertEquals(List.of(), armed(ids[2]));
    // Reloading keeps the first trip's departure time unchanged.
    assertEquals(departure, TripAlarms.departureTime(main, ids[0]));

    List<android.widget.TextView> views = Host.texts(main);
    // The search for Iniciar starts at the first matching row, so the first button found belongs
    // to the earliest trip.
    int row = views.indexOf(Host.view(main, "Ana · " + code + "\nRecogida: "));
    views.subList(row, views.size()).stream().filter(view -> view.getText().toString().equals("Iniciar"))
      .findFirst().get().performClick();
    // Starting the trip passes the local ride id, the agenda id and the pickup time to the next
    // activity.
    Intent start = shadowOf(main).getNextStartedActivity();
    assertEquals(ride, start.getLongExtra("ride_id", 0));
    assertEquals(ids[0], start.getStringExtra("appointment_id"));
    assertEquals(pickup, start.getLongExtra("pickup_at", 0));
  }

  @Test
  public void alarmsNotifyOnceEachRearmOnBootAndOpenTheAgenda() throws Exception {
    long pickup = System.currentTimeMillis() + 2 * 3_600_000;
    TripAlarms.update(Host.context(), new TripAgenda.Trip("viaje-1", pickup, "Ana", "R1", Host.ORIGIN,
      Host.DESTINATION, false), new PickupEstimate(1200, 9000), 1);
    NotificationManager notices = Host.context().getSystemService(NotificationManager.class);
    ShadowAlarmManager.ScheduledAlarm prepare = alarms().getScheduledAlarms().stream()
      .filter(alarm -> "prepare".equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get();
    // Prepare fires 50 minutes before pickup here, written as 20 plus 30 minutes.
    assertEquals(pickup - 20 * 60_000 - 30 * 60_000, prepare.triggerAtTime);
    prepare.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    // The notice is tagged with the trip id under id 431. The later depart notice uses the same
    // pair, so it replaces this one.
    Notification notice = shadowOf(notices).getNotification("viaje-1", 431);
    assertEquals("Prepárate para la recogida", notice.extras.getString(Notification.EXTRA_TITLE));
    Intent agenda = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), agenda.getComponent().getClassName());
    assertTrue(agenda.getBooleanExtra("open_agenda", false));

    notices.cancelAll();
    // After the notices are cleared, a second prepare firing posts nothing.
    prepare.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notices).size());

    // A reboot drops every alarm.
    alarms().getScheduledAlarms().forEach(alarm -> Host.context().getSystemService(AlarmManager.class).cancel(alarm.operation));
    // The boot broadcast rearms only depart, because prepare has already notified.
    Host.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Host.context(), TripAlarms.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("depart"), armed("viaje-1"));
    alarms().getScheduledAlarms().get(0).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Listo para partir a la recogida",
      shadowOf(notices).getNotification("viaje-1", 431).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void gpsJitterIsNoMoveAndOnlyAChangedEstimateIsToldAfterThePrepareNotice() throws Exception {
    // A move of 0.00005 degrees of latitude, about 5.5 m, keeps the revision. A move of 0.0003
    // degrees, about 33 m, raises it by exactly one.
    TripAlarms.saveLocation(Host.context(), Host.fix(13.7, -89.2, 1));
    long revision = TripAlarms.locationRevision(Host.context());
    TripAlarms.saveLocation(Host.context(), Host.fix(13.70005, -89.2, 2));
    assertEquals(revision, TripAlarms.locationRevision(Host.context()));
    TripAlarms.saveLocation(Host.context(), Host.fix(13.7003, -89.2, 3));
    assertEquals(revision + 1, TripAlarms.locationRevision(Host.context()));

    TripAgenda.Trip trip = new TripAgenda.Trip("viaje-2", System.currentTimeMillis() + 2 * 3_600_000, "Ana",
      "R1", Host.ORIGIN, Host.DESTINATION, false);
    TripAlarms.update(Host.context(), trip, new PickupEstimate(600, 5000), revision + 1);
    Intent prepare = new Intent("prepare").setClass(Host.context(), TripAlarms.class).putExtra("trip", "viaje-2");
    // Firing prepare by hand puts the trip past its prepare notice, after which only a changed
    // estimate is announced.
    Host.context().sendBroadcast(prepare);
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notices = Host.context().getSystemService(NotificationManager.class);
    notices.cancelAll();
    // A small shift, 600 to 590 and 5000 to 5040, posts nothing.
    TripAlarms.update(Host.context(), trip, new PickupEstimate(590, 5040), revision + 1);
    assertEquals(0, shadowOf(notices).size());
    // A large shift posts "Hora de salida actualizada", whose text quotes the earlier estimate.
    TripAlarms.update(Host.context(), trip, new PickupEstimate(1500, 12000), revision + 1);
    Notification notice = shadowOf(notices).getNotification("viaje-2", 431);
    assertEquals("Hora de salida actualizada", notice.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
      .contains("Cambió el tiempo estimado por carretera. Antes: 10 min"));
  }
}
