/*
 * Tests ClientAddressActivity over its client_address method channel in two roles. As an address
 * picker it locates the device, reverse-geocodes a point and returns the chosen address. As a ride
 * page it begins a route, streams GPS fixes on the ride_gps event channel and finishes. Begin
 * starts RideTrackingService, which stores fixes in ride_gps_points while the ride's row says it
 * is running and stops once no ride needs it. Locations come from ShadowLocationManager and
 * addresses from the DeviceGeocoder stub; results are read back through Host.count and TripAgenda.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.DeviceGeocoder;

@RunWith(RobolectricTestRunner.class)
public class RideTest {
  private static final String CHANNEL = "miscobros/client_address";

  @Before
  public void signedIn() throws Exception {
    Host.signedIn();
  }

  /**
   * Sends one method call to the page and waits for its answer.
   */
  private static Host.Call call(ClientAddressActivity page, String method, Object arguments) throws Exception {
    return new Host.Call(page, CHANNEL, method, arguments).answered();
  }

  @Test
  public void addressPickerLocatesReverseGeocodesAndReturnsTheAddress() throws Exception {
    ClientAddressActivity picker = Robolectric.buildActivity(ClientAddressActivity.class).setup().get();
    // The call is made before permission is settled, so its answer is read only after the
    // permission result arrives.
    Host.Call located = new Host.Call(picker, CHANNEL, "locate", null);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
    // Denying the permission answers the pending locate with a message instead of a position.
    picker.onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
      new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Permite el acceso a la ubicación para centrar el mapa.", located.answered().message);

    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    // With permission granted but location turned off, locate answers at once with the message
    // about enabling location.
    Host.locations().setLocationEnabled(false);
    assertEquals("Activa la ubicación del dispositivo.", call(picker, "locate", null).message);
    ShadowLocationManager locations = Host.locations();
    // This locate waits for a fix; its value is that fix's latitude and longitude as a two-element
    // list.
    located = new Host.Call(picker, CHANNEL, "locate", null);
    locations.simulateLocation(Host.fix(13.6929, -89.2182, 1));
    assertEquals(List.of(13.6929, -89.2182), located.answered().value);

    // The stub gets two address lines with their coordinates; the address method must return the
    // first line for the given point.
    DeviceGeocoder.add("Calle Arce 1, San Salvador", 13.6990, -89.1950);
    DeviceGeocoder.add("Playa El Tunco, La Libertad", 13.4930, -89.3830);
    Map<String, Object> point = new HashMap<>();
    point.put("latitude", 13.6929);
    point.put("longitude", -89.2182);
    assertEquals("Calle Arce 1, San Salvador", call(picker, "address", point).value);

    // select rejects a non-string argument with invalid_address; given a string, it finishes the
    // page with RESULT_OK and the text in the "address" extra.
    assertEquals("invalid_address", call(picker, "select", 12).code);
    call(picker, "select", "Calle Arce 1, San Salvador");
    assertTrue(picker.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals("Calle Arce 1, San Salvador", shadowOf(picker).getResultIntent().getStringExtra("address"));

    ClientAddressActivity cancelled = Robolectric.buildActivity(ClientAddressActivity.class).setup().get();
    // cancel finishes a fresh picker as well.
    call(cancelled, "cancel", null);
    assertTrue(cancelled.isFinishing());
  }

  @Test
  public void rideBeginsStreamsFixesFinishesAndRunsAgain() throws Exception {
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locations = Host.locations();
    long ride = Host.route("+50371112222", 350L);
    // Host.ridePage builds an intent for this ride id, which starts the page on the rideRoadMain
    // Dart entrypoint.
    ClientAddressActivity page = Robolectric.buildActivity(ClientAddressActivity.class, Host.ridePage(ride)).setup().get();
    assertEquals("rideRoadMain", page.getDartEntrypointFunctionName());
    @SuppressWarnings("unchecked")
    Map<String, Object> state = (Map<String, Object>) call(page, "ride", null).value;
    assertEquals(List.of(13.6929, -89.2182), state.get("from"));
    assertEquals(false, state.get("started"));

    List<Object> events = new ArrayList<>();
    // The sink listens before begin so no fix is missed; both successes and error codes go into
    // one list.
    page.getFlutterEngine().getDartExecutor().listen("miscobros/ride_gps", null, new EventChannel.EventSink() {
      @Override public void success(Object event) { events.add(event); }
      @Override public void error(String code, String message, Object details) { events.add(code); }
      @Override public void endOfStream() {}
    });
    // begin answers true and starts RideTrackingService; the test then creates the service from
    // that intent so the simulated fixes reach it.
    assertEquals(true, call(page, "begin", null).value);
    Intent tracking = shadowOf(Host.context()).getNextStartedService();
    assertEquals(RideTrackingService.class.getName(), tracking.getComponent().getClassName());
    ServiceController<RideTrackingService> service =
      Robolectric.buildService(RideTrackingService.class, tracking).create().startCommand(0, 1);

    // Three fixes 100 m apart, ten seconds each, one too far to be real and one too inaccurate.
    for (int index = 0; index < 3; index++) locations.simulateLocation(Host.fix(13.6929 + index * 0.0009, -89.2182, 10 * index + 10));
    locations.simulateLocation(Host.fix(14.5, -89.2182, 41));
    Location inaccurate = Host.fix(13.6956, -89.2182, 42);
    // An accuracy of 150 m marks this fix as too inaccurate to keep.
    inaccurate.setAccuracy(150);
    locations.simulateLocation(inaccurate);
    shadowOf(Looper.getMainLooper()).idle();
    // Both bad fixes are dropped: three events reach the sink and three rows are stored.
    assertEquals(3, events.size());
    // The third event's latitude is 13.6929 + 2 × 0.0009 = 13.6947.
    assertEquals(13.6947, (Double) ((List<?>) events.get(2)).get(0), 1e-9);
    assertEquals(3, Host.count("SELECT COUNT(*) FROM ride_gps_points WHERE ride_id=?", Long.toString(ride)));

    // Another route can't begin while this one runs.
    long other = Host.route("+50371113333", 200L);
    ClientAddressActivity second = Robolectric.buildActivity(ClientAddressActivity.class, Host.ridePage(other)).setup().get();
    // Begin on a second route is refused with ride_running while the first one is being tracked.
    assertEquals("ride_running", call(second, "begin", null).code);

    Map<String, Object> finish = new HashMap<>();
    // Arrival is set a minute ahead, with no alternative routes passed.
    finish.put("arrivedAt", System.currentTimeMillis() + 60_000);
    finish.put("routes", List.of());
    @SuppressWarnings("unchecked")
    Map<String, Object> summary = (Map<String, Object>) call(page, "finish", finish).value;
    // The three real fixes, 200 m.
    assertEquals(200, (Double) summary.get("meters"), 5);
    // finish sets RESULT_OK and stops the tracking service; a second finish or a new begin on the
    // ended ride answers ride_state.
    assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    assertEquals(RideTrackingService.class.getName(),
      shadowOf(Host.context()).getNextStoppedService().getComponent().getClassName());
    assertEquals("ride_state", call(page, "finish", finish).code);
    assertEquals("ride_state", call(page, "begin", null).code);

    // ride_reuse_route opens the same route as not ended; after begin, three points are counted
    // under an archived ride with the same route_uuid and none under the original ride id.
    ClientAddressActivity again = Robolectric.buildActivity(ClientAddressActivity.class,
      Host.ridePage(ride).putExtra("ride_reuse_route", true)).setup().get();
    assertEquals(false, ((Map<?, ?>) call(again, "ride", null).value).get("ended"));
    assertEquals(true, call(again, "begin", null).value);
    assertEquals(3, Host.count("SELECT COUNT(*) FROM ride_gps_points p JOIN rides r ON r.id=p.ride_id "
      + "WHERE r.archived=1 AND r.route_uuid=(SELECT route_uuid FROM rides WHERE id=?)", Long.toString(ride)));
    assertEquals(0, Host.count("SELECT COUNT(*) FROM ride_gps_points WHERE ride_id=?", Long.toString(ride)));
    service.destroy();
  }

  @Test
  public void agendaPickupBeginsOnlyWhenNotSuspended() throws Exception {
    // Two pickups one minute apart, an hour ahead; the later one is marked suspendida through a
    // PATCH on the remote agenda.
    long ride = Host.route("+50371114444", 500L);
    SupabaseClients remote = new SupabaseClients(new SessionStore(Host.context()));
    TripAgenda agenda = new TripAgenda(remote);
    long pickup = System.currentTimeMillis() + 3_600_000;
    agenda.schedule("R9", "Ana", Host.ORIGIN, Host.DESTINATION, List.of(pickup, pickup + 60_000));
    String kept = null;
    String suspended = null;
    // The trip ids are found by matching the exact pickup times.
    for (TripAgenda.Trip trip : agenda.upcoming()) {
      if (trip.pickupAt == pickup) kept = trip.id;
      if (trip.pickupAt == pickup + 60_000) suspended = trip.id;
    }
    remote.requestResource("PATCH", "agenda", "?id=eq." + suspended,
      new org.json.JSONObject().put("suspendida", true), null);

    ClientAddressActivity page = Robolectric.buildActivity(ClientAddressActivity.class,
      Host.ridePage(ride).putExtra("appointment_id", suspended)).setup().get();
    // begin refuses a suspended appointment and an id that is not in the agenda, each with its own
    // message.
    assertEquals("Esta recogida está suspendida.", call(page, "begin", null).message);
    page = Robolectric.buildActivity(ClientAddressActivity.class,
      Host.ridePage(ride).putExtra("appointment_id", "7d1c1c3e-0000-4000-8000-000000000000")).setup().get();
    assertEquals("Esta recogida ya no está en la agenda.", call(page, "begin", null).message);

    // Copied into an effectively final local so the lambda below can use it.
    String started = kept;
    page = Robolectric.buildActivity(ClientAddressActivity.class,
      Host.ridePage(ride).putExtra("appointment_id", kept)).setup().get();
    // begin on a live appointment answers false, unlike the true seen for a route without one; the
    // trip then leaves the upcoming list asynchronously, hence the wait.
    assertEquals(false, call(page, "begin", null).value);
    Host.await(() -> {
      try {
        return agenda.upcoming().stream().noneMatch(trip -> trip.id.equals(started));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    // The ride row is tied to the appointment id it was begun for.
    assertEquals(1, Host.count("SELECT COUNT(*) FROM rides WHERE id=? AND appointment_id=?",
      Long.toString(ride), kept));
    Map<String, Object> finish = new HashMap<>();
    finish.put("routes", List.of());
    call(page, "finish", finish);
    // finish without arrivedAt still returns the appointment id in the result intent.
    assertEquals(kept, shadowOf(page).getResultIntent().getStringExtra("appointment_id"));
  }

  @Test
  public void trackingRecordsFixesOnlyWhileTheRideRuns() throws Exception {
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager locations = Host.locations();
    // A route with no fare; the ride is marked started and tracking directly in SQL instead of
    // through begin.
    long ride = Host.route("+50371115555", null);
    String[] id = {Long.toString(ride)};
    // try-with-resources closes this handle before the service opens the database itself.
    try (var db = RideTrackingService.open(Host.context(), Host.DATABASE)) {
      db.execSQL("UPDATE rides SET started=?, tracking=1 WHERE id=?", new Object[] {System.currentTimeMillis(), ride});
    }
    ServiceController<RideTrackingService> service = Robolectric.buildService(RideTrackingService.class,
      Host.ridePage(ride).setClass(Host.context(), RideTrackingService.class)).create().startCommand(0, 1);
    // The service runs in the foreground with a notification.
    assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    locations.simulateLocation(Host.fix(13.7, -89.2, 1));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, Host.count("SELECT COUNT(*) FROM ride_gps_points WHERE ride_id=?", id));
    // stopIfIdle leaves the service alone while a ride has started and not ended.
    RideTrackingService.stopIfIdle(Host.context(), Host.DATABASE);
    assertNull(shadowOf(Host.context()).getNextStoppedService());

    try (var db = RideTrackingService.open(Host.context(), Host.DATABASE)) {
      // Once the ride has ended, the next fix is not stored, the service stops itself, and
      // stopIfIdle now stops it.
      db.execSQL("UPDATE rides SET ended=? WHERE id=?", new Object[] {System.currentTimeMillis(), ride});
    }
    locations.simulateLocation(Host.fix(13.71, -89.2, 20));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, Host.count("SELECT COUNT(*) FROM ride_gps_points WHERE ride_id=?", id));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    RideTrackingService.stopIfIdle(Host.context(), Host.DATABASE);
    assertEquals(RideTrackingService.class.getName(),
      shadowOf(Host.context()).getNextStoppedService().getComponent().getClassName());
  }
}
