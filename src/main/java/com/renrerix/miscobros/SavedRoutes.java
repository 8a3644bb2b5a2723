package com.renrerix.miscobros;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/** The remote "rutas" table: a client's saved route with its fare in cents. */
final class SavedRoutes {
    private final SupabaseClients remote;

    SavedRoutes(SupabaseClients remote) { this.remote = remote; }

    /** The route's fare, or null when the route or its fare is unknown. */
    Long fare(String routeId) throws Exception {
        JSONArray rows = remote.requestResource("GET", "rutas",
                "?select=tarifa_centavos&id=eq." + UUID.fromString(routeId), null, null);
        if (rows.length() == 0 || rows.getJSONObject(0).isNull("tarifa_centavos")) return null;
        return rows.getJSONObject(0).getLong("tarifa_centavos");
    }

    /** The new row, with the id and code ("R1", "R2", …) that the server gives it. */
    JSONObject insert(String clientId, String origin, String destination, Long cents) throws Exception {
        JSONObject route = new JSONObject().put("cliente_id", clientId).put("origen", origin)
                .put("destino", destination).put("tarifa_centavos", cents == null ? JSONObject.NULL : cents);
        return remote.requestResource("POST", "rutas", null, route, "return=representation")
                .getJSONObject(0);
    }
}
