/*
 * Uploads finished local rides from SQLite to a remote history resource, and builds a client's
 * ride list from local and remote rows. `sync` selects eligible unsynced rides and passes each one
 * to `save`. `save` gives the ride a stable history id, builds its JSON including the GPS track,
 * posts it, and only then sets `history_synced`. `list` runs `sync` first, then merges local rows
 * with paged remote rows, keyed by history id. `recorded` returns a ride's track and pickup
 * summary. It reads them locally when a local id is known and otherwise fetches them remotely.
 */
package com.renrerix.miscobros;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RideHistory {
    private static final String RESOURCE = "historial_carreras";
    private static final String FIELDS = "id,origen,destino,inicio,fin";
    private final SupabaseClients remote;

    RideHistory(SupabaseClients remote) { this.remote = remote; }

    /**
     * Returns true when every eligible ride was saved, including when there were none. An
     * IOException is treated as being offline and stops the loop at once. Any other failure only
     * marks the run incomplete and moves on to the next ride.
     */
    boolean sync(SQLiteDatabase database) {
        List<Long> ids = new ArrayList<>();
        try (Cursor rows = database.rawQuery(
                "SELECT r.id FROM rides r JOIN clients c ON c.id=r.client WHERE r.history_synced=0 "
                        + "AND r.ended IS NOT NULL AND r.started<=r.ended "
                        + "AND r.origin IS NOT NULL AND r.destination IS NOT NULL "
                        + "AND r.route_uuid IS NOT NULL AND c.remote_saved=1 AND c.remote_id IS NOT NULL "
                + "ORDER BY r.id", null)) {
            while (rows.moveToNext()) ids.add(rows.getLong(0));
        }
        boolean completeSync = true;
        for (long id : ids) {
            try { save(database, id); }
            catch (IOException offline) { return false; }
            catch (Exception corruptLocalData) { completeSync = false; }
        }
        return completeSync;
    }

    /**
     * Throws when no finished ride has this history id, and returns at once if the ride is already
     * marked synced. The second query confirms that `save` actually set the flag, because `save`
     * can return without uploading.
     */
    void ensureSynced(SQLiteDatabase database, String historyId) throws Exception {
        long localId;
        try (Cursor row = database.rawQuery(
                "SELECT id,history_synced FROM rides WHERE history_id=? AND ended IS NOT NULL",
                new String[]{historyId})) {
            if (!row.moveToFirst()) throw new IOException("El viaje no está disponible.");
            if (row.getInt(1) != 0) return;
            localId = row.getLong(0);
        }
        save(database, localId);
        try (Cursor row = database.rawQuery(
                "SELECT 1 FROM rides WHERE history_id=? AND history_synced=1", new String[]{historyId})) {
            if (!row.moveToFirst()) throw new IOException("El Dell no confirmó el viaje.");
        }
    }

    /**
     * The history id is written only while it is null, so a retry after a failed POST reuses the
     * same id. The remote upsert ignores duplicates on that id, so repeating a POST does not
     * create a second row.
     */
    private void save(SQLiteDatabase database, long id) throws Exception {
        String[] where = {Long.toString(id)};
        JSONObject ride;
        // The transaction covers assigning the id and reading the row. It is committed before the
        // network call, so the database is not held open during the request.
        database.beginTransaction();
        try {
            ContentValues value = new ContentValues();
            value.put("history_id", UUID.randomUUID().toString());
            database.update("rides", value,
                    "id=? AND history_id IS NULL AND ended IS NOT NULL", where);
            try (Cursor row = database.rawQuery(
                    "SELECT r.history_id, c.remote_id, r.origin, r.destination, r.started, "
                            + "r.ended, r.pickup_summary,r.route_uuid,r.auto_fare,r.cents FROM rides r "
                            + "JOIN clients c ON c.id=r.client "
                            + "WHERE r.id=? AND r.ended IS NOT NULL", where)) {
                // Returning here skips setTransactionSuccessful, so the finally block rolls back
                // the id assignment and nothing is posted or marked synced.
                if (!row.moveToFirst()) return;
                ride = new JSONObject()
                        .put("id", row.getString(0))
                        .put("cliente_id", row.getString(1))
                        .put("ruta_id", row.getString(7))
                        .put("origen", row.getString(2))
                        .put("destino", row.getString(3))
                        .put("inicio", Instant.ofEpochMilli(row.getLong(4)).toString())
                        .put("fin", Instant.ofEpochMilli(row.getLong(5)).toString());
                // The pickup summary is stored as JSON text. Malformed text throws a
                // JSONException, which `sync` counts as an incomplete run rather than as being
                // offline.
                if (!row.isNull(6)) ride.put("recogida", new JSONObject(row.getString(6)));
                // The fare request is sent only when auto_fare is set and no amount in cents has
                // been recorded.
                if (row.getInt(8) != 0 && row.isNull(9)) ride.put("cobrar_tarifa", true);
            }
            ride.put("recorrido", localPoints(database, id));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        remote.requestResource("POST", RESOURCE, "?on_conflict=id", ride,
                "resolution=ignore-duplicates,return=minimal");
        ContentValues value = new ContentValues();
        value.put("history_synced", 1);
        // The flag is set only after the POST returns, so a failed request leaves the ride for the
        // next `sync`.
        database.update("rides", value, "history_id=?", new String[]{ride.getString("id")});
    }

    History list(SQLiteDatabase database, long clientId) {
        boolean online = sync(database);
        String[] where = {Long.toString(clientId)};
        String remoteClientId = null;
        try (Cursor row = database.rawQuery(
                "SELECT remote_id FROM clients WHERE id=? AND remote_saved=1", where)) {
            if (row.moveToFirst()) remoteClientId = row.getString(0);
        }
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        try (Cursor rows = database.rawQuery(
                "SELECT id, history_id, origin, destination, started, ended FROM rides "
                        + "WHERE client=? AND ended IS NOT NULL AND origin IS NOT NULL "
                        + "AND destination IS NOT NULL", where)) {
            while (rows.moveToNext()) {
                Entry entry = new Entry(rows.getLong(0), rows.getString(1), rows.getString(2),
                        rows.getString(3), rows.getLong(4), rows.getLong(5));
                // Rides without a history id get a "local:" key so they cannot collide with remote
                // ids.
                entries.put(entry.remoteId == null ? "local:" + entry.localId : entry.remoteId, entry);
            }
        }
        if (remoteClientId != null) {
            try {
                // UUID.fromString checks the stored remote id before it goes into the query. An
                // invalid id throws and is caught below as being offline.
                String query = "?select=" + FIELDS + "&cliente_id=eq."
                        + UUID.fromString(remoteClientId) + "&order=fin.desc,id&limit=100";
                // Reads 100 rows per page until a short page arrives. For 250 remote rows that
                // means offsets 0, 100 and 200, and the 50-row page stops the loop.
                for (int offset = 0; ; offset += 100) {
                    JSONArray page = remote.requestResource("GET", RESOURCE, query + "&offset=" + offset, null, null);
                    for (int index = 0; index < page.length(); index++) {
                        JSONObject row = page.getJSONObject(index);
                        // putIfAbsent keeps the local entry when both sides hold the same ride.
                        // Remote-only entries get localId 0, which `recorded` uses to choose the
                        // remote path.
                        entries.putIfAbsent(row.getString("id"), new Entry(0, row.getString("id"),
                                row.getString("origen"), row.getString("destino"),
                                Instant.parse(row.getString("inicio")).toEpochMilli(),
                                Instant.parse(row.getString("fin")).toEpochMilli()));
                    }
                    if (page.length() < 100) break;
                }
            } catch (Exception offline) {
                online = false;
            }
        }
        List<Entry> result = new ArrayList<>(entries.values());
        // Sorts newest first by start time, falling back to end time when the start is not
        // positive.
        result.sort(Comparator.comparingLong(
                (Entry entry) -> entry.started > 0 ? entry.started : entry.ended).reversed());
        // Online is true only when `sync` completed, the client has a remote id, and every remote
        // page was read.
        return new History(result, online && remoteClientId != null);
    }

    JSONObject recorded(SQLiteDatabase database, long localId, String remoteId) throws Exception {
        if (localId != 0) {
            JSONObject ride = new JSONObject().put("recorrido", localPoints(database, localId));
            try (Cursor row = database.rawQuery(
                    "SELECT pickup_summary FROM rides WHERE id=? AND ended IS NOT NULL", new String[]{Long.toString(localId)})) {
                if (row.moveToFirst() && !row.isNull(0)) ride.put("recogida", new JSONObject(row.getString(0)));
            }
            return ride;
        }
        JSONArray rows = remote.requestResource("GET", RESOURCE, "?select=recorrido,recogida&id=eq."
                + UUID.fromString(remoteId), null, null);
        // Exactly one remote row must match the id; zero or several rows both count as not found.
        if (rows.length() != 1) throw new IOException("No se encontró la carrera.");
        return rows.getJSONObject(0);
    }

    /**
     * Returns the points recorded between the ride's start and end, in time order. Each point is a
     * [latitude, longitude, recorded_at] array, and the array is empty if the ride has not ended.
     */
    private static JSONArray localPoints(SQLiteDatabase database, long rideId) throws Exception {
        JSONArray points = new JSONArray();
        try (Cursor rows = database.rawQuery(
                "SELECT p.latitude, p.longitude, p.recorded_at FROM ride_gps_points p "
                        + "JOIN rides r ON r.id=p.ride_id "
                        + "WHERE p.ride_id=? AND r.ended IS NOT NULL "
                        + "AND p.recorded_at BETWEEN r.started AND r.ended ORDER BY p.recorded_at",
                new String[]{Long.toString(rideId)})) {
            while (rows.moveToNext()) points.put(new JSONArray()
                    .put(rows.getDouble(0)).put(rows.getDouble(1)).put(rows.getLong(2)));
        }
        return points;
    }

    /**
     * A localId of 0 marks a ride that exists only remotely.
     */
    static final class Entry {
        final long localId; final String remoteId; final String origin; final String destination;
        final long started; final long ended;
        Entry(long localId, String remoteId, String origin, String destination,
              long started, long ended) {
            this.localId = localId; this.remoteId = remoteId; this.origin = origin;
            this.destination = destination; this.started = started; this.ended = ended;
        }
    }

    static final class History {
        final List<Entry> entries; final boolean online;
        History(List<Entry> entries, boolean online) {
            this.entries = entries; this.online = online;
        }
    }
}
