/*
 * Hosts a Flutter screen that runs either an address picker or a ride map, chosen by whether the
 * launching intent carries "ride_origin". Dart calls arrive on one method channel. Geocoding,
 * database reads and remote calls run on a single background worker, and their answers are posted
 * back through the main-thread handler only while the activity is not destroyed. Ride state lives
 * in the "rides" table: begin stamps started inside a transaction with a guarded update, finish
 * stamps ended and measures distance from "ride_gps_points", and reusing a finished route first
 * archives a copy. Live GPS is pushed over an event channel while Dart listens and the activity is
 * started, and a one-shot locate keeps a single pending result with a 20 second timeout.
 */
package com.renrerix.miscobros;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location calls below sit behind hasLocationPermission checks or inside blocks that catch
 * SecurityException.
 */
@SuppressLint("MissingPermission")
public final class ClientAddressActivity extends FlutterActivity {
    // Ride mode runs its own Dart entrypoint; otherwise the address picker.
    @Override public String getDartEntrypointFunctionName() {
        // Only the presence of the extra is checked, so history replays and previews also get the
        // ride entrypoint.
        return getIntent().hasExtra("ride_origin") ? "rideRoadMain" : "clientAddressMain";
    }
    @Override public RenderMode getRenderMode() { return RenderMode.texture; }
    /**
     * The three request codes tell onRequestPermissionsResult which prompt is being answered, so
     * they must stay distinct.
     */
    private static final int LOCATION_REQUEST = 201;
    private static final int RIDE_GPS_REQUEST = 202;
    /**
     * Reuses RideShare's own code so that the result of its SMS prompt is routed back to
     * pendingRideShare.
     */
    private static final int RIDE_SHARE_REQUEST = RideShare.SMS_PERMISSION;
    /**
     * Flutter results and event sinks must be answered on the platform thread, so worker jobs post
     * their replies through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With one thread, background jobs run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private @Nullable MethodChannel channel;
    /**
     * Non-null while a locate call is waiting for a position, so at most one locate is served at a
     * time.
     */
    private @Nullable MethodChannel.Result locationResult;
    /**
     * Cancels the in-flight current-location request when finishLocation runs first, for example
     * from the timeout.
     */
    private @Nullable CancellationSignal locationSignal;
    private @Nullable EventChannel rideGpsChannel;
    /**
     * Set while Dart listens to the ride GPS stream; every emission and error goes through it.
     */
    private @Nullable EventChannel.EventSink rideGps;
    /**
     * Non-null exactly while location updates are registered, which keeps startRideGps from
     * registering twice.
     */
    private @Nullable LocationManager rideGpsManager;
    private final RideLocationFilter rideGpsFilter = new RideLocationFilter();
    private final LocationListener rideGpsListener = this::sendRideLocation;
    /**
     * Holds what RideShare.request returns; it is run and cleared once the RIDE_SHARE_REQUEST
     * prompt is answered.
     */
    private @Nullable Runnable pendingRideShare;
    /**
     * Posted for 20 s by requestLocation; if it fires first, the pending locate ends with an
     * error.
     */
    private final Runnable timeout = () -> finishLocation(null, "No se pudo obtener tu ubicación.");

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "miscobros/client_address");
        // The GPS stream channel exists only in ride mode, so the address picker never registers
        // for location updates.
        if (getIntent().hasExtra("ride_origin")) {
            rideGpsChannel = new EventChannel(engine.getDartExecutor().getBinaryMessenger(), "miscobros/ride_gps");
            rideGpsChannel.setStreamHandler(new EventChannel.StreamHandler() {
                @SuppressLint("MissingPermission")
                @Override public void onListen(Object arguments, EventChannel.EventSink events) {
                    rideGps = events;
                    // Without permission, the prompt's answer resumes in
                    // onRequestPermissionsResult under RIDE_GPS_REQUEST.
                    if (hasLocationPermission()) startRideGps();
                    else requestLocationPermission(RIDE_GPS_REQUEST);
                }
                // Clearing the sink before stopping means any late listener callback is dropped by
                // sendRideLocation.
                @Override public void onCancel(Object arguments) { rideGps = null; stopRideGps(); }
            });
        }
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "locate" -> locate(result);
                case "ride" -> {
                    String origin = getIntent().getStringExtra("ride_origin");
                    String destination = getIntent().getStringExtra("ride_destination");
                    // Both route ends must come from the intent. A missing one fails at once,
                    // before any worker job is queued.
                    if (origin == null || destination == null) { result.error("missing_route", null, null); return; }
                    // History replay reads a stored run, while the live path geocodes both ends;
                    // both go on the worker because they block.
                    if (getIntent().getBooleanExtra("ride_history", false)) worker.execute(() -> replayPoints(origin, destination, result));
                    else worker.execute(() -> ridePoints(origin, destination, result));
                }
                case "notify_pickup" -> {
                    // Queue the pickup share only once, then answer the page.
                    if (rideId() > 0 && !getIntent().getBooleanExtra("ride_preview", false)
                            && pendingRideShare == null)
                        pendingRideShare = RideShare.request(this, RideShare.pickup(
                                this, rideDatabase(), rideId(),
                                getIntent().getStringExtra("appointment_id"),
                                getIntent().getLongExtra("pickup_at", 0)));
                    // Dart is answered with success whether or not a share was queued. No share is
                    // queued without a ride id, in preview, or while one is already pending.
                    result.success(null);
                }
                case "begin" -> checkAndBeginRide(call.argument("pickup"), result);
                // arrivedAt may be null, in which case finishRide uses the current time; "routes"
                // is passed on to the share as guides.
                case "finish" -> finishRide(call.argument("arrivedAt"),
                        call.argument("routes"), result);
                case "address" -> {
                    Number latitude = call.argument("latitude");
                    Number longitude = call.argument("longitude");
                    // Coordinates are read as Number because Dart may send ints or doubles. The
                    // reverse lookup blocks, so it runs on the worker.
                    worker.execute(() -> reverseAddress(latitude.doubleValue(), longitude.doubleValue(), result));
                }
                case "select" -> {
                    if (!(call.arguments instanceof String)) { result.error("invalid_address", null, null); return; }
                    // The result is set before finish() so that the launching screen receives the
                    // chosen address text under "address".
                    setResult(Activity.RESULT_OK, new Intent().putExtra("address", (String) call.arguments));
                    result.success(null);
                    finish();
                }
                // No result is set, so the caller gets Android's default cancelled result.
                case "cancel" -> { result.success(null); finish(); }
                default -> result.notImplemented();
            }
        });
    }
    /**
     * Loads the recorded run and turns each "recorrido" row into a [latitude, longitude, time]
     * list. For example, the JSON row [19.4, -99.1, 12345] becomes [19.4, -99.1, 12345L]. Any
     * failure, including a missing key, yields the "history" error instead of a partial map.
     */
    private void replayPoints(String origin, String destination, MethodChannel.Result result) {
        try (var database = RideTrackingService.open(this, rideDatabase())) {
            var history = new RideHistory(new SupabaseClients(new SessionStore(this)));
            var recorded = history.recorded(database, rideId(), getIntent().getStringExtra("history_id"));
            var rows = recorded.getJSONArray("recorrido");
            var route = new ArrayList<List<Number>>();
            for (int i = 0; i < rows.length(); i++) {
                var row = rows.getJSONArray(i);
                route.add(Arrays.asList(row.getDouble(0), row.getDouble(1), row.getLong(2)));
            }
            var map = new HashMap<String, Object>();
            map.put("origin", origin);
            map.put("destination", destination);
            // The start and end times come from the intent, and each is 0 when its extra is
            // absent.
            map.put("startedAt", getIntent().getLongExtra("history_started", 0));
            map.put("finishedAt", getIntent().getLongExtra("history_ended", 0));
            putPickup(map, recorded.optJSONObject("recogida"));
            map.put("replay", route);
            // The result is delivered on the main thread and dropped if the activity has been
            // destroyed in the meantime.
            handler.post(() -> { if (!isDestroyed()) result.success(map); });
        } catch (Exception failure) {
            handler.post(() -> { if (!isDestroyed()) result.error("history", "No se pudo cargar el recorrido.", null); });
        }
    }

    /**
     * Each end resolves to [lat, lon] or null on its own, so Dart can receive a map with one side
     * missing.
     */
    private void ridePoints(String origin, String destination, MethodChannel.Result result) {
        var map = new HashMap<String, Object>();
        map.put("origin", origin);
        map.put("destination", destination);
        map.put("from", resolvePoint(origin));
        map.put("to", resolvePoint(destination));
        // Preview answers without touching the database and reports the ride as ended so that it
        // cannot be started.
        if (getIntent().getBooleanExtra("ride_preview", false)) {
            map.put("preview", true);
            map.put("ended", true);
            handler.post(() -> { if (!isDestroyed()) result.success(map); });
            return;
        }
        try (var database = RideTrackingService.open(this, rideDatabase());
             var row = database.rawQuery(
                     "SELECT started, ended, pickup_summary FROM rides WHERE id=?",
                     new String[] { Long.toString(rideId()) })) {
            // When no row matches, the map has no "started" or "ended" keys at all.
            if (row.moveToFirst()) {
                // Reusing a finished route shows it as not started yet.
                boolean reuse = getIntent().getBooleanExtra("ride_reuse_route", false)
                        && !row.isNull(1);
                // With reuse of a ride whose ended is set, both flags are false and the stored
                // pickup is hidden. Without reuse, the flags mirror which columns are non-null.
                map.put("started", !reuse && !row.isNull(0));
                map.put("ended", !reuse && !row.isNull(1));
                if (!reuse && !row.isNull(2))
                    putPickup(map, new JSONObject(row.getString(2)));
            }
        } catch (RuntimeException | JSONException failure) {
            // A database error or a malformed pickup_summary JSON becomes "missing_route", and no
            // success is sent.
            handler.post(() -> { if (!isDestroyed()) result.error("missing_route", null, null); });
            return;
        }
        handler.post(() -> { if (!isDestroyed()) result.success(map); });
    }

    /**
     * Names the store handed to RideTrackingService.open; the same value is passed on to the
     * tracking service and the sync.
     */
    private String rideDatabase() { return getIntent().getStringExtra("ride_db"); }
    /**
     * Defaults to 0 when absent, which notify_pickup treats as no ride.
     */
    private long rideId() { return getIntent().getLongExtra("ride_id", 0); }

    // A scheduled ride only starts once the agenda confirms it can; when that
    // check fails, the ride is not started.
    private void checkAndBeginRide(@Nullable Map<String, Object> pickup,
                                   MethodChannel.Result result) {
        String appointment = getIntent().getStringExtra("appointment_id");
        // Without an appointment there is nothing to confirm, so the ride begins directly on the
        // calling thread.
        if (appointment == null) { beginRide(pickup, result); return; }
        worker.execute(() -> {
            try {
                new TripAgenda(new SupabaseClients(new SessionStore(this)))
                        .checkCanStart(appointment);
                handler.post(() -> {
                    // The activity is checked again because the remote check may end after the
                    // screen was closed.
                    if (!isDestroyed() && !isFinishing()) beginRide(pickup, result);
                });
            } catch (Exception e) {
                // Only an agenda conflict shows its own message. Any other failure, such as a
                // network error, gets the generic text and the ride stays unstarted.
                String reason = e instanceof AgendaConflict.Conflict
                        ? e.getMessage()
                        : "No se pudo verificar si la recogida está suspendida.";
                handler.post(() -> {
                    if (!isDestroyed()) result.error("ride_state", reason, null);
                });
            }
        });
    }

    private void beginRide(@Nullable Map<String, Object> pickup, MethodChannel.Result result) {
        try {
            // Tracking needs either location permission, and its value is stored on the row and
            // returned to Dart.
            boolean tracking = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            try (var database = RideTrackingService.open(this, rideDatabase())) {
                String id = Long.toString(rideId());
                long now = System.currentTimeMillis();
                String appointment = getIntent().getStringExtra("appointment_id");
                // The running-ride check, the optional archive and the guarded update commit
                // together. Every early return skips setTransactionSuccessful, so endTransaction
                // rolls back, including any archive copy.
                database.beginTransaction();
                try {
                    // The check looks for any other ride that has started but not ended; this
                    // ride's own row is excluded by id<>?.
                    try (var open = database.rawQuery(
                            "SELECT 1 FROM rides WHERE started IS NOT NULL AND ended IS NULL AND id<>? LIMIT 1",
                            new String[] { id })) {
                        if (open.moveToFirst()) {
                            result.error("ride_running", "Ya hay otra carrera en curso.", null);
                            return;
                        }
                    }
                    // Reusing a route first moves the finished run aside, so that the guarded
                    // update below sees a row with started and ended null.
                    if (getIntent().getBooleanExtra("ride_reuse_route", false)
                            && !archiveCompletedRun(database)) {
                        result.error("ride_state",
                                "La ficha ya no está disponible para iniciar otro viaje.", null);
                        return;
                    }
                    var values = new ContentValues();
                    values.put("started", now);
                    values.put("tracking", tracking ? 1 : 0);
                    values.put("appointment_id", appointment);
                    if (pickup != null) values.put("pickup_summary", new JSONObject(pickup).toString());
                    // The update matches only an unarchived row, not scheduled for deletion, never
                    // started and never ended. Any count other than 1 means another caller won or
                    // the ride is gone.
                    if (database.update("rides", values,
                            "id=? AND archived=0 AND delete_at IS NULL AND started IS NULL AND ended IS NULL",
                            new String[] { id }) != 1) {
                        result.error("ride_state", "Esta carrera ya empezó o no está disponible.", null);
                        return;
                    }
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
                // The service is started only after commit, so it sees the row already marked as
                // started.
                if (tracking) {
                    try {
                        startForegroundService(new Intent(this, RideTrackingService.class)
                                .putExtra("ride_db", rideDatabase())
                                .putExtra("ride_id", rideId()));
                    } catch (RuntimeException e) {
                        // The ride stays started, just without tracking.
                        var off = new ContentValues();
                        off.put("tracking", 0);
                        database.update("rides", off, "id=?", new String[] { id });
                        tracking = false;
                    }
                }
                // Pending alarms for the appointment are cancelled at once. The remote "started"
                // mark runs on the worker, and its failures are ignored so that the local start
                // stands.
                if (appointment != null) {
                    TripAlarms.cancel(this, appointment);
                    worker.execute(() -> {
                        try {
                            new TripAgenda(new SupabaseClients(new SessionStore(this)))
                                    .markStarted(appointment, now);
                        } catch (Exception keepRunning) { }
                    });
                }
                // Dart learns whether tracking really runs, which is false after the service-start
                // fallback above.
                result.success(tracking);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including SQLite errors from open or the update, ends in this
            // generic error.
            result.error("ride_state", "No se pudo registrar el inicio de la carrera.", null);
        }
    }

    /**
     * Copies the finished run into a new row with archived=1 and moves its GPS points to that
     * copy. It then clears the run fields on the original, keeping client, created, origin,
     * destination and the route columns, so the route can start again. It is called only inside
     * beginRide's transaction.
     */
    private boolean archiveCompletedRun(SQLiteDatabase database) {
        String id = Long.toString(rideId());
        long copy;
        try (var insert = database.compileStatement(
                     "INSERT INTO rides (client, cents, created, started, ended, origin, destination, history_id, history_synced, pickup_summary, migration_id, route_uuid, route_synced, route_code, appointment_id, archived, auto_fare) "
                             + "SELECT client, cents, created, started, ended, origin, destination, history_id, history_synced, pickup_summary, migration_id, route_uuid, route_synced, route_code, appointment_id, 1, auto_fare "
                             + "FROM rides WHERE id=? AND archived=0 AND delete_at IS NULL AND ended IS NOT NULL AND started IS NOT NULL")) {
            insert.bindLong(1, rideId());
            copy = insert.executeInsert();
        }
        // executeInsert gives -1 when the SELECT matched nothing, meaning the ride is not a
        // finished, unarchived and undeleted run.
        if (copy == -1) return false;
        var moved = new ContentValues();
        moved.put("ride_id", copy);
        database.update("ride_gps_points", moved, "ride_id=?", new String[] { id });
        var reset = new ContentValues();
        reset.putNull("cents"); reset.putNull("started"); reset.putNull("ended");
        reset.putNull("history_id"); reset.putNull("pickup_summary");
        reset.putNull("migration_id"); reset.putNull("appointment_id");
        reset.put("history_synced", 0); reset.put("auto_fare", 0); reset.put("tracking", 0);
        // Succeeds only when exactly one original row was reset; false makes beginRide roll back
        // the copy and the point move.
        return database.update("rides", reset, "id=? AND archived=0", new String[] { id }) == 1;
    }

    /**
     * Copies departure (default ""), seconds (default 0) and meters only when present and
     * non-null. For example, {"departure":"A","seconds":600} gives a value with no "meters" key.
     */
    private void putPickup(Map<String, Object> map, @Nullable JSONObject pickup) {
        if (pickup == null) return;
        var value = new HashMap<String, Object>();
        value.put("departure", pickup.optString("departure", ""));
        value.put("seconds", pickup.optLong("seconds", 0));
        if (!pickup.isNull("meters")) value.put("meters", pickup.optDouble("meters"));
        map.put("pickup", value);
    }

    private void finishRide(@Nullable Number arrivedAt, List<?> guides,
                            MethodChannel.Result result) {
        // The guarded update only matches a running ride, so a second caller gets no row.
        try (var database = RideTrackingService.open(this, rideDatabase())) {
            // The stored ended is always the current time, while distance and duration use
            // autoEnd, which is arrivedAt clamped into [started, now]. With started=1000, now=9000
            // and arrivedAt=12000, autoEnd is 9000 and seconds is 8. With arrivedAt=500, autoEnd
            // is 1000 and seconds is 0.
            long ended = System.currentTimeMillis();
            Double meters;
            long seconds;
            String appointment;
            String[] id = { Long.toString(rideId()) };
            try (var running = database.rawQuery(
                    "SELECT started,appointment_id FROM rides "
                            + "WHERE id=? AND started IS NOT NULL AND ended IS NULL", id)) {
                if (!running.moveToFirst()) {
                    result.error("ride_state", "Esta carrera ya no está en curso.", null);
                    return;
                }
                long started = running.getLong(0);
                appointment = running.getString(1);
                long autoEnd = arrivedAt == null
                        ? ended : Math.max(started, Math.min(ended, arrivedAt.longValue()));
                // Only points recorded up to autoEnd count, and the result is null when fewer than
                // two exist.
                meters = rideDistance(database, rideId(), autoEnd);
                seconds = Math.max(0, (autoEnd - started) / 1000);
            }
            var values = new ContentValues();
            values.put("ended", ended);
            // The row is marked auto_fare and tracking is switched off in the same guarded update
            // that sets ended.
            values.put("auto_fare", 1);
            values.put("tracking", 0);
            if (database.update("rides", values,
                    "id=? AND started IS NOT NULL AND ended IS NULL", id) != 1) {
                result.error("ride_state", "Esta carrera ya no está en curso.", null);
                return;
            }
            // Called only after this ride is marked ended, so the service can see whether any ride
            // is still tracking.
            RideTrackingService.stopIfIdle(this, rideDatabase());
            var summary = new HashMap<String, Object>();
            summary.put("seconds", seconds);
            summary.put("meters", meters);
            // The activity stays open; the appointment id is handed back for when it finishes.
            setResult(Activity.RESULT_OK, new Intent().putExtra("appointment_id", appointment));
            result.success(summary);
            // The share is queued after Dart has its summary, and it replaces any pickup share
            // still pending.
            pendingRideShare = RideShare.request(this,
                    RideShare.afterPermission(this, rideDatabase(), rideId(), guides));
            // Sync the finished run off the UI thread.
            String account = rideDatabase();
            worker.execute(() -> {
                // The worker opens its own handle because the outer database is closed when this
                // method returns. Sync failures are ignored, and the local ride stays finished.
                try (var saved = RideTrackingService.open(this, account)) {
                    new RideHistory(new SupabaseClients(new SessionStore(this))).sync(saved);
                } catch (RuntimeException ignored) { }
            });
        } catch (RuntimeException e) {
            result.error("ride_state", "No se pudo finalizar la carrera.", null);
        }
    }

    // Sums the recorded path up to arrivedAt, skipping jumps under 5 m as jitter.
    private Double rideDistance(SQLiteDatabase database, long rideId, long arrivedAt) {
        // Skipped jumps do not move the anchor, so small steps add up against the last accepted
        // point. For example, with B 3 m from A and C 6 m from A, B is skipped and C adds 6 m. The
        // result can be 0.0 when every step is under 5 m.
        double meters = 0;
        double latitude = 0, longitude = 0;
        int seen = 0;
        var distance = new float[1];
        try (var points = database.rawQuery(
                "SELECT latitude, longitude FROM ride_gps_points WHERE ride_id=? AND recorded_at<=? ORDER BY recorded_at",
                new String[] { Long.toString(rideId), Long.toString(arrivedAt) })) {
            while (points.moveToNext()) {
                double nextLatitude = points.getDouble(0), nextLongitude = points.getDouble(1);
                if (seen++ > 0) {
                    Location.distanceBetween(latitude, longitude, nextLatitude, nextLongitude, distance);
                    if (distance[0] < 5f) continue;
                    meters += distance[0];
                }
                latitude = nextLatitude;
                longitude = nextLongitude;
            }
        }
        return seen >= 2 ? meters : null;
    }

    /// Reads "latitude,longitude" text directly, otherwise geocodes the address;
    /// null when no point can be resolved.
    private List<Double> resolvePoint(String address) {
        // "19.4, -99.1" parses directly. "Calle 5, Centro" fails parsing and "200,10" fails the
        // range check, so both fall through to geocoding; text with more or fewer commas is always
        // geocoded.
        String[] parts = address.split(",");
        if (parts.length == 2) {
            try {
                double latitude = Double.parseDouble(parts[0].trim());
                double longitude = Double.parseDouble(parts[1].trim());
                if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                    return Arrays.asList(latitude, longitude);
                }
            } catch (NumberFormatException ignored) { }
        }
        if (!Geocoder.isPresent()) return null;
        try {
            // This is a blocking lookup that keeps only the first match, so it must stay on the
            // worker.
            List<Address> found = new Geocoder(this).getFromLocationName(address, 1);
            if (found == null || found.isEmpty()) return null;
            Address result = found.get(0);
            return result.hasLatitude() && result.hasLongitude()
                    ? Arrays.asList(result.getLatitude(), result.getLongitude()) : null;
        } catch (IOException | IllegalArgumentException geocodingFailure) {
            return null;
        }
    }

    private void locate(MethodChannel.Result result) {
        // A second caller is refused, and the first one is still answered later.
        if (locationResult != null) {
            result.error("location", "Ya se está buscando tu ubicación.", null);
            return;
        }
        // The result is stored before asking for permission, so that the permission callback can
        // complete it.
        locationResult = result;
        if (!hasLocationPermission()) requestLocationPermission(LOCATION_REQUEST);
        else requestLocation();
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    private void requestLocationPermission(int requestCode) {
        // Both permissions are asked for, and a grant of either one is enough everywhere in this
        // class.
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, requestCode);
    }
    @SuppressLint("MissingPermission")
    private void startRideGps() {
        // Called from onListen, onStart and the permission result. The guard makes repeated calls
        // harmless and lets onStart resume updates after onStop.
        if (rideGps == null || rideGpsManager != null || !hasLocationPermission()) return;
        LocationManager manager = getSystemService(LocationManager.class);
        if (manager == null || !LocationManagerCompat.isLocationEnabled(manager)) {
            rideGps.error("location", "Activa la ubicación del dispositivo.", null);
            return;
        }
        try {
            // Updates come at most every 500 ms with no distance threshold and are delivered on
            // the main looper.
            manager.requestLocationUpdates(locationProvider(manager),
                    500, 0, rideGpsListener, Looper.getMainLooper());
            // The manager is stored only after registration succeeds, so stopRideGps never removes
            // a listener that was not added.
            rideGpsManager = manager;
        } catch (SecurityException | IllegalArgumentException denied) {
            rideGps.error("location", "No se pudo activar el GPS.", null);
        }
    }

    private String locationProvider(LocationManager manager) {
        // GPS is chosen only with fine permission and the provider on; otherwise the network
        // provider is used.
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private void sendRideLocation(Location location) {
        // Fixes rejected by the filter are dropped. Accepted ones send [lat, lon, bearing or -1,
        // accuracy or 999, filter speed].
        if (rideGps == null || !rideGpsFilter.accept(location)) return;
        rideGps.success(Arrays.asList(location.getLatitude(), location.getLongitude(),
                location.hasBearing() ? location.getBearing() : -1.0,
                location.hasAccuracy() ? location.getAccuracy() : 999.0,
                rideGpsFilter.speed()));
    }

    private void stopRideGps() {
        if (rideGpsManager == null) return;
        rideGpsManager.removeUpdates(rideGpsListener);
        rideGpsManager = null;
    }

    /**
     * GPS follows the visible lifecycle: it stops in onStop and starts again in onStart if Dart is
     * still listening.
     */
    @Override protected void onStart() { super.onStart(); startRideGps(); }
    @Override protected void onStop() { stopRideGps(); super.onStop(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // The pending share runs whatever the grant result was and is cleared even when none was
        // pending.
        if (requestCode == RIDE_SHARE_REQUEST) {
            if (pendingRideShare != null) pendingRideShare.run();
            pendingRideShare = null;
            return;
        }
        if (requestCode == RIDE_GPS_REQUEST && rideGps != null) {
            if (hasLocationPermission()) startRideGps();
            else rideGps.error("location", "Permite el acceso a la ubicación para centrar el mapa.", null);
            return;
        }
        // Any other code, or a permission answer after the locate already ended, is ignored.
        if (requestCode != LOCATION_REQUEST || locationResult == null) return;
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            finishLocation(null, "Permite el acceso a la ubicación para centrar el mapa.");
            return;
        }
        requestLocation();
    }

    private void requestLocation() {
        LocationManager manager = getSystemService(LocationManager.class);
        if (manager == null || !LocationManagerCompat.isLocationEnabled(manager)) {
            finishLocation(null, "Activa la ubicación del dispositivo.");
            return;
        }
        String provider = locationProvider(manager);
        locationSignal = new CancellationSignal();
        // The timeout is posted before the request. Whichever comes first, the callback or the
        // timeout, calls finishLocation, and the later one finds no pending result.
        handler.postDelayed(timeout, 20_000);
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, locationSignal,
                    ContextCompat.getMainExecutor(this), location -> {
                        if (location == null) finishLocation(null, "No se pudo obtener tu ubicación.");
                        else finishLocation(Arrays.asList(location.getLatitude(), location.getLongitude()), null);
                    });
        } catch (SecurityException | IllegalArgumentException denied) {
            // A synchronous failure also cancels the timeout just posted, because it goes through
            // finishLocation.
            finishLocation(null, "No se pudo obtener tu ubicación.");
        }
    }

    /**
     * Clears all pending state before answering, so repeated calls are harmless. With no pending
     * result or a destroyed activity, it only cancels the timeout and the request.
     */
    private void finishLocation(@Nullable List<Double> coordinates, @Nullable String error) {
        MethodChannel.Result result = locationResult;
        locationResult = null;
        handler.removeCallbacks(timeout);
        if (locationSignal != null) locationSignal.cancel();
        locationSignal = null;
        if (result == null || isDestroyed()) return;
        if (error == null) result.success(coordinates);
        else result.error("location", error, null);
    }

    /**
     * Answers success with null when no geocoder exists, nothing matched or the lookup failed;
     * otherwise it gives the first address line.
     */
    private void reverseAddress(double latitude, double longitude, MethodChannel.Result result) {
        String address = null;
        try {
            if (Geocoder.isPresent()) {
                List<Address> found = new Geocoder(this).getFromLocation(latitude, longitude, 1);
                if (found != null && !found.isEmpty()) address = found.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException ignored) { }
        // Copied into a final local so that the posted lambda can capture it.
        String resolved = address;
        handler.post(() -> { if (!isDestroyed()) result.success(resolved); });
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine engine) {
        // Handlers are detached before the engine goes away, so no further calls or GPS events
        // reach Dart.
        stopRideGps();
        rideGps = null;
        if (rideGpsChannel != null) rideGpsChannel.setStreamHandler(null);
        if (channel != null) channel.setMethodCallHandler(null);
        super.cleanUpFlutterEngine(engine);
    }

    @Override protected void onDestroy() {
        // Nulling first makes finishLocation cancel the timeout and request without answering
        // Dart. Worker jobs still queued after shutdown finish, but their posts see isDestroyed
        // and drop their results.
        locationResult = null;
        finishLocation(null, null);
        worker.shutdown();
        super.onDestroy();
    }
}
