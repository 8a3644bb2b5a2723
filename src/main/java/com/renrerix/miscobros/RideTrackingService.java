package com.renrerix.miscobros;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

/**
 * Holds the account's database and, in the foreground, records the GPS fixes of the running
 * ride while it is tracked.
 */
public final class RideTrackingService extends Service {
    private static final String CHANNEL = "ride_tracking";
    private static final String TRACKED = "SELECT 1 FROM rides WHERE started IS NOT NULL "
            + "AND ended IS NULL AND tracking=1";
    private String database;
    private long ride;
    private LocationManager manager;
    private final LocationListener listener = this::record;
    private final RideLocationFilter filter = new RideLocationFilter();

    /** Opens or creates the named account database, such as mis-cobros-<user id>.db. */
    static SQLiteDatabase open(Context context, String name) {
        SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        if (db.getVersion() == 0) {
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS clients(id INTEGER PRIMARY KEY, "
                        + "name TEXT NOT NULL, phone TEXT, remote_id TEXT, "
                        + "remote_saved INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE IF NOT EXISTS rides(id INTEGER PRIMARY KEY, "
                        + "client INTEGER NOT NULL, cents INTEGER, created INTEGER NOT NULL, "
                        + "started INTEGER, ended INTEGER, origin TEXT, destination TEXT, "
                        + "history_id TEXT, history_synced INTEGER NOT NULL DEFAULT 0, "
                        + "pickup_summary TEXT, migration_id TEXT, route_uuid TEXT, "
                        + "route_synced INTEGER NOT NULL DEFAULT 0, route_code TEXT, "
                        + "appointment_id TEXT, archived INTEGER NOT NULL DEFAULT 0, "
                        + "auto_fare INTEGER NOT NULL DEFAULT 0, "
                        + "tracking INTEGER NOT NULL DEFAULT 0, delete_at INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS ride_gps_points(ride_id INTEGER NOT NULL, "
                        + "latitude REAL NOT NULL, longitude REAL NOT NULL, "
                        + "recorded_at INTEGER NOT NULL)");
                db.setVersion(1);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    /** Stops the service when no ride of that database is running with tracking on. */
    static void stopIfIdle(Context context, String name) {
        try (SQLiteDatabase db = open(context, name); Cursor row = db.rawQuery(TRACKED, null)) {
            if (!row.moveToFirst()) context.stopService(new Intent(context, RideTrackingService.class));
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Carrera en curso", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_client_map)
                .setContentTitle("Carrera en curso")
                .setContentText("MisCobros registra el recorrido.")
                .setOngoing(true).build();
        startForeground(512, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        if (intent != null) {
            database = intent.getStringExtra("ride_db");
            ride = intent.getLongExtra("ride_id", 0);
        }
        if (database == null || !tracked(null)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (manager == null) {
            LocationManager locations = getSystemService(LocationManager.class);
            try {
                locations.requestLocationUpdates(checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                        1000, 0, listener, Looper.getMainLooper());
                manager = locations;
            } catch (SecurityException | IllegalArgumentException denied) {
                stopSelf();
            }
        }
        return START_REDELIVER_INTENT;
    }

    /** Whether the ride runs with tracking on; a fix, when given, is stored for it. */
    private boolean tracked(Location location) {
        try (SQLiteDatabase db = open(this, database); Cursor row = db.rawQuery(
                TRACKED + " AND id=?", new String[] { Long.toString(ride) })) {
            if (!row.moveToFirst()) return false;
            if (location != null) {
                ContentValues point = new ContentValues();
                point.put("ride_id", ride);
                point.put("latitude", location.getLatitude());
                point.put("longitude", location.getLongitude());
                point.put("recorded_at", location.getTime());
                db.insert("ride_gps_points", null, point);
            }
            return true;
        }
    }

    /**
     * Each fix of the running, tracked ride that RideLocationFilter accepts is stored; once the
     * ride is not tracked, the service stops.
     */
    private void record(Location location) {
        if (!tracked(filter.accept(location) ? location : null)) stopSelf();
    }

    @Override
    public void onDestroy() {
        if (manager != null) manager.removeUpdates(listener);
        manager = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
