/*
 * Shared helpers for the Robolectric tests. signedIn starts StandInServer and saves a session for
 * SupabaseClients to read. route creates a client and a saved route both on the server and in the
 * per-account SQLite database. ride drives ClientAddressActivity and RideTrackingService through a
 * full recorded ride. Other helpers find views by their leading text, fire PendingIntents and jobs
 * the way the system would, and call the Flutter method channels as Dart would. Many of them idle
 * the main looper before returning, so posted work has run before a test asserts.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.StandInServer;

/** What the tests share: the stand-in server, the account of stubs/users.json, waiting. */
final class Host {
  static final String EMAIL = "marta@studio.example";
  static final String PASSWORD = "clave-de-marta";
  static final String USER_ID = "5f0e7c3a-2b1d-4c8e-9a6f-1d2e3f4a5b6c";
  /**
   * The same name is given as ride_db to the ride page and opened by value and route, so all of
   * them use one file.
   */
  static final String DATABASE = "mis-cobros-" + USER_ID + ".db";

  private Host() {}

  static Application context() {
    return RuntimeEnvironment.getApplication();
  }

  static void server() throws Exception {
    StandInServer.start();
  }

  /** Signs the account in, as LoginActivity would, and saves its session. */
  static JSONObject signedIn() throws Exception {
    // Saving the session is what makes later SupabaseClients calls work; without it every call
    // throws LoginRequired.
    server();
    JSONObject session = SupabaseAuth.signIn(EMAIL, PASSWORD);
    new SessionStore(context()).save(session);
    return session;
  }

  static final String ORIGIN = "13.692900,-89.218200";
  static final String DESTINATION = "13.701000,-89.200000";

  /**
   * A client with a phone and a saved route, on the server and in the account's database, as
   * MainActivity saves them; the local ride id.
   */
  static long route(String phone, Long cents) throws Exception {
    SupabaseClients remote = new SupabaseClients(new SessionStore(context()));
    // return=representation makes the POST answer with the created row, whose id links the local
    // client to the server one.
    String client = remote.requestResource("POST", "clientes", null, new JSONObject()
      .put("nombre", "Ana").put("telefono", phone), "return=representation").getJSONObject(0).getString("id");
    JSONObject route = new SavedRoutes(remote).insert(client, ORIGIN, DESTINATION, cents);
    // Try-with-resources closes the database once both rows are inserted.
    try (SQLiteDatabase db = RideTrackingService.open(context(), DATABASE)) {
      ContentValues row = new ContentValues();
      row.put("name", "Ana");
      row.put("phone", phone);
      row.put("remote_id", client);
      row.put("remote_saved", 1);
      ContentValues ride = new ContentValues();
      // db.insert returns the new client row id, or -1 on failure, and the ride refers to it.
      ride.put("client", db.insert("clients", null, row));
      ride.put("route_uuid", route.getString("id"));
      ride.put("route_code", route.getString("codigo"));
      ride.put("origin", ORIGIN);
      ride.put("destination", DESTINATION);
      ride.put("created", System.currentTimeMillis());
      // This rides row id is what the tests later pass as ride_id.
      return db.insert("rides", null, ride);
    }
  }

  static Intent ridePage(long ride) {
    return new Intent(context(), ClientAddressActivity.class).putExtra("ride_origin", ORIGIN)
      .putExtra("ride_destination", DESTINATION).putExtra("ride_db", DATABASE).putExtra("ride_id", ride);
  }

  /** A GPS fix as the phone gives it, at the given place and seconds of elapsed time. */
  static Location fix(double latitude, double longitude, long seconds) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(5);
    location.setTime(System.currentTimeMillis());
    // Elapsed time is given in nanoseconds from whole seconds, e.g. 3 gives 3_000_000_000, so
    // fixes made with rising seconds keep moving forward in time.
    location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
    return location;
  }

  static void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  static ShadowLocationManager locations() {
    // Location and the GPS provider are switched on at each call, so simulated fixes reach
    // listeners.
    ShadowLocationManager shadow = shadowOf(context().getSystemService(LocationManager.class));
    shadow.setLocationEnabled(true);
    shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    return shadow;
  }

  static String value(String sql, String... arguments) {
    try (SQLiteDatabase db = RideTrackingService.open(context(), DATABASE);
         Cursor row = db.rawQuery(sql, arguments)) {
      // Returns the first column of the first row as text, or null when no row matches. The
      // database is opened and closed on each call.
      return row.moveToFirst() ? row.getString(0) : null;
    }
  }

  static long count(String sql, String... arguments) {
    String value = value(sql, arguments);
    // -1 stands for no value. Text that is not a number throws NumberFormatException.
    return value == null ? -1 : Long.parseLong(value);
  }

  /** A ride of the route run over the given fixes and finished; the page that ran it. */
  static ClientAddressActivity ride(long route, int fixes) throws Exception {
    // The provider is enabled before the page begins its ride.
    ShadowLocationManager locations = locations();
    ClientAddressActivity page = Robolectric.buildActivity(ClientAddressActivity.class, ridePage(route)).setup().get();
    new Call(page, "miscobros/client_address", "begin", null).answered();
    // The page's start of RideTrackingService is only recorded, so the test takes that intent and
    // runs create and startCommand itself.
    Robolectric.buildService(RideTrackingService.class, shadowOf(context()).getNextStartedService())
      .create().startCommand(0, 1);
    for (int index = 0; index < fixes; index++) {
      // Fix i lies 0.002 degrees further on both axes and 10·i seconds later; e.g. the third fix
      // is at 13.6929 + 0.004 = 13.6969, -89.2142, at 20 s.
      locations.simulateLocation(fix(13.6929 + index * 0.002, -89.2182 + index * 0.002, 10 * index));
    }
    // Idling delivers the location callbacks before finish is sent.
    shadowOf(Looper.getMainLooper()).idle();
    Map<String, Object> finish = new HashMap<>();
    // finish receives one route given as a list of latitude and longitude pairs.
    finish.put("routes", List.of(List.of(List.of(13.6929, -89.2182), List.of(13.6989, -89.2122))));
    new Call(page, "miscobros/client_address", "finish", finish).answered();
    return page;
  }

  /** The texts of the notices the app shows. */
  static List<String> notices() {
    List<String> texts = new ArrayList<>();
    for (Notification notice : shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications()) {
      // String.valueOf turns a notice without text into "null" rather than failing.
      texts.add(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
    return texts;
  }

  /** Waits for the app's SMS work, and for what it posts to the main thread. */
  static void smsWork() throws Exception {
    // Blocks until an empty task submitted to RideShare.WORK has run, then idles the main looper
    // for what that work posted.
    RideShare.WORK.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static ShadowSmsManager sms() {
    return shadowOf(context().getSystemService(SmsManager.class));
  }

  /** The job scheduler runs the app's pending job: the job service starts it, as a phone would. */
  static RideShareJob runJob(JobInfo job) throws Exception {
    RideShareJob service = Robolectric.buildService(RideShareJob.class).create().get();
    // JobParameters has no public constructor, so the hidden one that takes a PersistableBundle is
    // found by reflection.
    Constructor<?> constructor = Arrays.stream(JobParameters.class.getDeclaredConstructors())
      .filter(each -> List.of(each.getParameterTypes()).contains(PersistableBundle.class)).findFirst().get();
    Object[] arguments = new Object[constructor.getParameterCount()];
    Class<?>[] types = constructor.getParameterTypes();
    for (int index = 0; index < arguments.length; index++) {
      // Int parameters get the job id, booleans get false, the bundle gets the job's extras, and
      // every other type gets null.
      arguments[index] = types[index] == int.class ? (Object) job.getId()
        : types[index] == boolean.class ? false
        : types[index] == PersistableBundle.class ? job.getExtras() : null;
    }
    // setAccessible is required because the constructor is not public.
    constructor.setAccessible(true);
    service.onStartJob((JobParameters) constructor.newInstance(arguments));
    smsWork();
    return service;
  }

  static List<JobInfo> jobs() {
    return context().getSystemService(JobScheduler.class).getAllPendingJobs();
  }

  /** The phone reports on a sent or delivered SMS part through the app's PendingIntent. */
  static void report(PendingIntent callback, int result, byte[] pdu) {
    // The saved intent is copied, so adding the pdu extras leaves the one held by the
    // PendingIntent unchanged.
    Intent intent = new Intent(shadowOf(callback).getSavedIntent());
    if (pdu != null) intent.putExtra("pdu", pdu).putExtra("format", "3gpp");
    // An ordered broadcast carries the given result code, which receivers read through
    // getResultCode as they would for a real SMS report.
    context().sendOrderedBroadcast(intent, null, null, null, result, null, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every TextView (buttons too) under the activity's content, in order. */
  static List<TextView> texts(Activity activity) {
    List<TextView> found = new ArrayList<>();
    // The walk starts at android.R.id.content and goes depth-first in child order, so only the
    // activity's own views are found, in screen order.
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
      // isShown rejects a view that is hidden itself or has a hidden ancestor, so text on a page
      // that is not showing does not match.
      if (view.isShown() && view.getText().toString().startsWith(text)) return view;
    }
    return null;
  }

  static void click(Activity activity, String text) {
    TextView view = view(activity, text);
    // The message names the text that was not found.
    assertTrue("no " + text, view != null);
    view.performClick();
  }

  /** The Dart side's call of a method on a channel, and what the app answers. */
  static final class Call implements MethodChannel.Result {
    /**
     * done is volatile because the reply may come on another thread while await polls on the test
     * thread. value, code and message are written before done, so they are visible once done reads
     * true.
     */
    volatile boolean done;
    Object value;
    String code;
    String message;

    Call(FlutterActivity activity, String channel, String method, Object arguments) {
      // The call goes to the app's handler on that channel as if Dart had sent it, and this object
      // receives the reply.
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
    /**
     * notImplemented is recorded as the code not_implemented with no message.
     */
    @Override public void notImplemented() { code = "not_implemented"; done = true; }
  }

  /** Runs the main looper until the condition holds, while the app's workers go on. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // The test fails after 20 seconds.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Each pass runs the main looper's posted work, then sleeps 5 ms so background threads can
      // progress.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }
}
