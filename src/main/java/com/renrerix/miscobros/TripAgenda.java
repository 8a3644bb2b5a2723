/*
 * Reads and writes pickup rows of the remote agenda table through SupabaseClients.requestResource,
 * which adds the /rest/v1/ prefix and the session token. upcoming lists rows that have no start
 * time and whose pickup is not past. schedule inserts all of a route's pickups in one POST.
 * checkCanStart rechecks one row before markStarted stamps its start time, which takes the row out
 * of later upcoming lists. An id is parsed as a UUID before it goes into a query, so a malformed
 * id throws IllegalArgumentException before any request is sent.
 */
package com.renrerix.miscobros;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The remote "agenda" table: scheduled pickups of a route's passenger. */
final class TripAgenda {
    private static final String RESOURCE = "agenda";
    private final SupabaseClients remote;

    TripAgenda(SupabaseClients remote) { this.remote = remote; }

    /** Pickups not started yet and not past, earliest first. */
    List<Trip> upcoming() throws Exception {
        // The filter keeps rows whose iniciada_en is null and whose recogida_en is at or after
        // now, sorted ascending by pickup. Instant.now() is written as ISO-8601 text in UTC.
        JSONArray rows = remote.requestResource("GET", RESOURCE,
                "?select=id,codigo,pasajero,origen,destino,recogida_en,suspendida"
                        + "&iniciada_en=is.null&recogida_en=gte." + Instant.now()
                        + "&order=recogida_en", null, null);
        List<Trip> trips = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            // recogida_en must be present and parse as an offset date-time, or the whole list
            // fails. The other text fields fall back to empty strings, and suspendida falls back
            // to false.
            trips.add(new Trip(row.getString("id"),
                    OffsetDateTime.parse(row.getString("recogida_en")).toInstant().toEpochMilli(),
                    row.optString("pasajero", ""), row.optString("codigo", ""),
                    row.optString("origen", ""), row.optString("destino", ""),
                    row.optBoolean("suspendida", false)));
        }
        return trips;
    }

    /** Throws a Conflict when the pickup is gone from the agenda or suspended. */
    void checkCanStart(String id) throws Exception {
        // Only a well-formed UUID reaches the query string, and only the suspendida column is
        // asked for.
        JSONArray rows = remote.requestResource("GET", RESOURCE,
                "?select=suspendida&id=eq." + UUID.fromString(id), null, null);
        // An empty answer means no visible row has that id, which is taken as the pickup having
        // been removed.
        if (rows.length() == 0)
            throw new AgendaConflict.Conflict("Esta recogida ya no está en la agenda.");
        // Only the first returned row is checked for suspension.
        if (rows.getJSONObject(0).optBoolean("suspendida", false))
            throw new AgendaConflict.Conflict("Esta recogida está suspendida.");
    }

    /**
     * Stamps the row with the given epoch milliseconds as an ISO-8601 instant. From then on,
     * upcoming skips the row because it filters on iniciada_en being null.
     */
    void markStarted(String id, long at) throws Exception {
        // return=minimal asks for no body, which requestResource turns into an empty array that is
        // ignored here.
        remote.requestResource("PATCH", RESOURCE, "?id=eq." + UUID.fromString(id),
                new JSONObject().put("iniciada_en", Instant.ofEpochMilli(at).toString()),
                "return=minimal");
    }

    /** One agenda row for each pickup time of the route's passenger. */
    void schedule(String code, String passenger, String origin, String destination,
                  List<Long> pickups) throws Exception {
        // Every pickup becomes one object in a single array, so one POST inserts them all. An
        // empty list sends an empty array.
        JSONArray rows = new JSONArray();
        for (long pickup : pickups) {
            rows.put(new JSONObject().put("codigo", code).put("pasajero", passenger)
                    .put("origen", origin).put("destino", destination)
                    .put("recogida_en", Instant.ofEpochMilli(pickup).toString()));
        }
        // A null query leaves the path as /rest/v1/agenda.
        remote.requestResource("POST", RESOURCE, null, rows, "return=minimal");
    }

    /**
     * One agenda row as upcoming reads it, with the pickup time in epoch milliseconds and missing
     * text as empty strings.
     */
    static final class Trip {
        final String id; final long pickupAt; final String passenger; final String code;
        final String origin; final String destination; final boolean suspended;
        Trip(String id, long pickupAt, String passenger, String code, String origin,
             String destination, boolean suspended) {
            this.id = id; this.pickupAt = pickupAt; this.passenger = passenger; this.code = code;
            this.origin = origin; this.destination = destination; this.suspended = suspended;
        }
    }
}
