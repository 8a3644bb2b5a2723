/*
 * Keeps pickup-alarm state for each trip in one private SharedPreferences file and drives exact
 * alarm-clock alarms and high-priority notifications from it. Callers store GPS fixes with
 * saveLocation, then call update with a fresh estimate for each trip. update merges the estimate
 * into the trip's JSON row, writes it, and arms a "prepare" and a "depart" alarm for it. When an
 * alarm fires, onReceive reads the row back, shows the matching notification once, and marks it
 * delivered; on boot, or when exact-alarm permission changes, it re-arms every stored row.
 * reconcile, cancel, clear and setSuspended remove alarms, notifications and rows, and they,
 * update and onReceive share the class lock.
 */
package com.renrerix.miscobros;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarmas de recogida: guarda la última ubicación conocida y la estimación de cada viaje,
 * avisa 30 min antes de la hora de salida y al llegar esa hora.
 */
public final class TripAlarms extends BroadcastReceiver {
    /**
     * The file holds "gps_*" location keys, "trip:<id>" keys with a JSON row each, and
     * "suspended:<id>" flags.
     */
    private static final String PREFS = "pickup_alarm";
    private static final String TRIP = "trip:";
    private static final String CHANNEL = "pickup_alarms";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * arm and onReceive do nothing unless this holds: the alarm service exists, exact alarms are
     * allowed on API 31+, and notification permission is granted on API 33+.
     */
    static boolean canSchedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        return alarms != null
                && (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms())
                && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * gps_time acts as the marker that a fix was saved, so this returns null until the first
     * saveLocation call. Coordinates come back from raw long bits because SharedPreferences has no
     * double type.
     */
    static Location lastLocation(Context context) {
        SharedPreferences data = prefs(context);
        if (!data.contains("gps_time")) return null;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.longBitsToDouble(data.getLong("gps_lat", 0)));
        location.setLongitude(Double.longBitsToDouble(data.getLong("gps_lon", 0)));
        location.setTime(data.getLong("gps_time", 0));
        return location;
    }

    static void saveLocation(Context context, Location location) {
        Location previous = lastLocation(context);
        long revision = locationRevision(context);
        // The revision only counts real moves. With revision 3, a new fix 10 m away keeps 3 and
        // one 20 m away makes it 4, while the coordinates and time are saved either way.
        if (previous == null || previous.distanceTo(location) >= 15.0F) revision++;
        prefs(context).edit()
                .putLong("gps_lat", Double.doubleToRawLongBits(location.getLatitude()))
                .putLong("gps_lon", Double.doubleToRawLongBits(location.getLongitude()))
                .putLong("gps_time", location.getTime())
                .putLong("gps_revision", revision).apply();
    }

    static long locationRevision(Context context) {
        return prefs(context).getLong("gps_revision", 0);
    }

    /** Cancela las alarmas de los viajes que ya no están en la agenda. */
    static synchronized void reconcile(Context context, List<TripAgenda.Trip> trips) {
        HashSet<String> ids = new HashSet<>();
        for (TripAgenda.Trip trip : trips) ids.add(trip.id);
        for (String key : prefs(context).getAll().keySet()) {
            // Only "trip:" keys are checked, so "suspended:" flags and location keys survive; the
            // id is the text after the prefix.
            if (key.startsWith(TRIP) && !ids.contains(key.substring(TRIP.length())))
                cancel(context, key.substring(TRIP.length()));
        }
    }

    static synchronized void cancel(Context context, String id) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (String phase : new String[]{"prepare", "depart"}) {
            // FLAG_NO_CREATE only looks up an existing PendingIntent, so a phase that was never
            // scheduled creates nothing and is skipped.
            PendingIntent pending = alarmIntent(context, id, phase, PendingIntent.FLAG_NO_CREATE);
            if (alarms != null && pending != null) {
                alarms.cancel(pending);
                pending.cancel();
            }
        }
        // The tag and code 431 match the ones show uses, so the trip's visible notification is
        // removed too.
        context.getSystemService(NotificationManager.class).cancel(id, 431);
        prefs(context).edit().remove(TRIP + id).apply();
    }

    static synchronized void clear(Context context) {
        // An empty list makes reconcile cancel every stored trip's alarms before the whole file,
        // including location and suspension flags, is wiped.
        reconcile(context, Collections.emptyList());
        prefs(context).edit().clear().apply();
    }

    static synchronized void setSuspended(Context context, String id, boolean suspended) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (suspended) editor.putBoolean("suspended:" + id, true);
        else editor.remove("suspended:" + id);
        editor.apply();
        // Suspending deletes the row and its alarms. Resuming only drops the flag, and alarms
        // return on the next update call.
        if (suspended) cancel(context, id);
    }

    static synchronized void update(
            Context context, TripAgenda.Trip trip, PickupEstimate estimate, long locationTime)
            throws JSONException {
        // Suspended trips return early, so no row is recreated for them.
        if (prefs(context).getBoolean("suspended:" + trip.id, false)) return;
        JSONObject old = read(context, trip.id);
        long departure = estimate.departure(trip.pickupAt);
        // Distance is kept in 100 m steps, so small shifts don't count as a change: 1,249 m gives
        // 12 and 1,250 m gives 13.
        long distance = Math.round(estimate.meters / 100.0);
        // A first row (old is null) is never "changed".
        boolean changed = old != null && (old.optLong("minutes") != estimate.minutes
                || old.optLong("departure") != departure || old.optLong("locationTime") != locationTime
                || old.optLong("distance") != distance);
        // On a change, the old minutes become "previous"; for example, 25 then 32 stores previous
        // 25. Otherwise the earlier previous is carried over unchanged.
        Long previous = changed ? Long.valueOf(old.getLong("minutes"))
                : old != null && old.has("previous") ? Long.valueOf(old.getLong("previous")) : null;
        // A change is a move only when it comes with a different location time; otherwise the old
        // flag is kept.
        boolean moved = changed ? old.optLong("locationTime") != locationTime
                : old != null && old.optBoolean("moved");
        boolean prepared = old != null && old.optBoolean("prepared");
        // departed resets on a change so the depart alarm is armed again for the new time.
        // prepared is kept, so the preparation notice isn't repeated; the update notice below
        // takes its place.
        boolean departed = old != null && old.optBoolean("departed") && !changed;
        JSONObject next = new JSONObject()
                .put("id", trip.id).put("pickup", trip.pickupAt).put("departure", departure)
                .put("minutes", estimate.minutes).put("locationTime", locationTime)
                .put("distance", distance).put("prepared", prepared).put("departed", departed)
                .put("moved", moved).put("message", estimate.message(trip, previous, moved));
        if (previous != null) next.put("previous", previous);
        write(context, trip.id, next);
        arm(context, next);
        // The "updated" notice goes out only when the preparation notice was already shown and the
        // new departure is still ahead.
        if (changed && prepared && departure > System.currentTimeMillis() && canSchedule(context))
            show(context, trip.id, "Hora de salida actualizada", next.getString("message"));
    }

    static long departureTime(Context context, String id) {
        try {
            JSONObject row = read(context, id);
            // A missing or unreadable row gives Long.MAX_VALUE, placing it after any real
            // departure time.
            return row != null ? row.optLong("departure", Long.MAX_VALUE) : Long.MAX_VALUE;
        } catch (JSONException e) {
            return Long.MAX_VALUE;
        }
    }

    private static JSONObject read(Context context, String id) throws JSONException {
        String value = prefs(context).getString(TRIP + id, null);
        return value != null ? new JSONObject(value) : null;
    }

    private static void write(Context context, String id, JSONObject row) {
        prefs(context).edit().putString(TRIP + id, row.toString()).apply();
    }

    private static PendingIntent alarmIntent(
            Context context, String id, String phase, int flags) {
        // The request code is always 0 and extras are ignored when PendingIntents are matched. The
        // per-trip, per-phase data URI and action are what keep each alarm distinct.
        Intent intent = new Intent(context, TripAlarms.class)
                .setAction(phase)
                .setData(Uri.parse("miscobros://recogida/" + id + "/" + phase))
                .putExtra("trip", id);
        return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    private static PendingIntent openAgenda(Context context) {
        return PendingIntent.getActivity(context, 91,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("open_agenda", true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void arm(Context context, JSONObject row) throws JSONException {
        if (row == null || !canSchedule(context)) return;
        String id = row.getString("id");
        long now = System.currentTimeMillis();
        long departure = row.getLong("departure");
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Once the pickup time has passed, nothing is armed or cancelled here.
        if (row.getLong("pickup") <= now) return;
        try {
            // The prepare alarm is dropped once it has been delivered or its departure is already
            // due, because the depart alarm covers it.
            if (row.optBoolean("prepared") || departure <= now) {
                PendingIntent prep = alarmIntent(context, id, "prepare", PendingIntent.FLAG_NO_CREATE);
                if (prep != null) alarms.cancel(prep);
            } else {
                // Fires PREPARATION_MILLIS (30 minutes) before departure, but at least 1 s from now.
                schedule(context, alarms, id, "prepare",
                        Math.max(now + 1000, departure - PickupEstimate.PREPARATION_MILLIS));
            }
            // A departure in the past still fires, at now + 1 s, unless it was already delivered.
            if (!row.optBoolean("departed"))
                schedule(context, alarms, id, "depart", Math.max(now + 1000, departure));
        } catch (SecurityException ignored) {
        }
    }

    private static void schedule(
            Context context, AlarmManager alarms, String id, String phase, long at) {
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent, so scheduling a phase again replaces
        // its earlier alarm. The AlarmClockInfo intent opens the agenda from the system's alarm
        // display.
        alarms.setAlarmClock(
                new AlarmManager.AlarmClockInfo(at, openAgenda(context)),
                alarmIntent(context, id, phase, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the same lock as the static synchronized methods, so a firing alarm can't
        // interleave with update or cancel.
        synchronized (TripAlarms.class) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
                .equals(intent.getAction())) {
            // Stored alarms are re-armed from each row; arm skips rows whose pickup has passed.
            for (String key : prefs(context).getAll().keySet()) {
                if (!key.startsWith(TRIP)) continue;
                try {
                    arm(context, read(context, key.substring(TRIP.length())));
                } catch (JSONException ignored) {
                }
            }
            return;
        }
        String id = intent.getStringExtra("trip");
        String phase = intent.getAction();
        if (id == null || (!"prepare".equals(phase) && !"depart".equals(phase))) return;
        try {
            JSONObject row = read(context, id);
            // Alarms arriving more than 60 s after the pickup time are dropped silently.
            if (row == null || !canSchedule(context)
                    || row.getLong("pickup") + 60_000 <= System.currentTimeMillis()) return;
            // A late prepare alarm that fires after departure is shown as the depart notice
            // instead.
            boolean depart = "depart".equals(phase) || row.getLong("departure") <= System.currentTimeMillis();
            String delivered = depart ? "departed" : "prepared";
            // The delivered flag stops a repeated or re-armed alarm from showing the same notice
            // twice.
            if (row.optBoolean(delivered)) return;
            show(context, id,
                    depart ? "Listo para partir a la recogida" : "Prepárate para la recogida",
                    row.getString("message"));
            row.put(delivered, true);
            // After departure, marking prepared too keeps a stray prepare alarm from showing
            // later.
            if (depart) row.put("prepared", true);
            write(context, id, row);
        } catch (JSONException ignored) {
        } catch (SecurityException ignored) {
        }
        }
    }

    private static void show(Context context, String id, String title, String message) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Alarmas de recogida", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
        channel.enableVibration(true);
        // The channel is created on each call; once it exists, the system keeps its original
        // importance and sound.
        notifications.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_client_recent)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentTitle(title)
                .setContentText(message.split("\n", 2)[0])
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(openAgenda(context))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .build();
        // Tag plus fixed code gives one notification per trip: each new one replaces the last, and
        // cancel can remove it.
        notifications.notify(id, 431, notification);
    }
}
