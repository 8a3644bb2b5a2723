/*
 * Robolectric tests of the ride history. A finished ride is uploaded to historial_carreras with
 * its track. The history page lists server rides merged with local ones, newest first, and a
 * tapped row opens ClientAddressActivity to replay either the local or the remote track. Offline,
 * the page still lists local rides and shows a marker, and a later load with the server reachable
 * syncs the ride.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  @Test
  public void finishedRideUploadsAndTheListMergesAndReplays() throws Exception {
    Host.signedIn();
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    long route = Host.route("+50372223333", 600L);
    Host.ride(route, 3);
    SupabaseClients remote = new SupabaseClients(new SessionStore(Host.context()));
    // %2B is the URL-encoded plus sign, so the filter matches the stored phone with its leading
    // plus.
    String client = remote.requestResource("GET", "clientes", "?select=id&telefono=eq.%2B50372223333", null, null)
      .getJSONObject(0).getString("id");
    // count gives -1 while the column is null, so the wait loops until history_synced is 1.
    Host.await(() -> Host.count("SELECT history_synced FROM rides WHERE id=?", Long.toString(route)) == 1);
    JSONArray uploaded = remote.requestResource("GET", "historial_carreras",
      "?select=id,recorrido,cobrar_tarifa&cliente_id=eq." + client, null, null);
    // The ride ran over three fixes, so the uploaded track holds three points.
    assertEquals(3, uploaded.getJSONObject(0).getJSONArray("recorrido").length());
    assertEquals(true, uploaded.getJSONObject(0).getBoolean("cobrar_tarifa"));

    // A ride of this client recorded on another phone, newer than the local one.
    String other = UUID.randomUUID().toString();
    // An hour ahead, so this remote ride sorts above the local one.
    long later = System.currentTimeMillis() + 3_600_000;
    // Each track point is an array of latitude, longitude and time in milliseconds.
    remote.requestResource("POST", "historial_carreras", null, new JSONObject().put("id", other)
      .put("cliente_id", client).put("origen", "Casa").put("destino", "Trabajo")
      .put("inicio", Instant.ofEpochMilli(later).toString()).put("fin", Instant.ofEpochMilli(later + 60_000).toString())
      .put("recorrido", new JSONArray().put(new JSONArray().put(13.7).put(-89.2).put(later))), "return=minimal");

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.click(main, "Historial");
    Host.await(() -> Host.view(main, "Cargando historial") == null);
    // With the server answering, no offline marker is shown.
    assertEquals(null, Host.view(main, "sin conexión"));
    List<String> rows = Host.texts(main).stream().map(view -> view.getText().toString())
      .filter(text -> text.contains(" · ")).toList();
    assertTrue(rows.get(0), rows.get(0).endsWith(" · Casa → Trabajo"));
    assertTrue(rows.get(1), rows.get(1).endsWith(" · " + Host.ORIGIN + " → " + Host.DESTINATION));

    // The local row replays from the device database and is marked with ride_history.
    Host.click(main, rows.get(1));
    Intent replay = shadowOf(main).getNextStartedActivity();
    assertEquals(route, replay.getLongExtra("ride_id", 0));
    assertTrue(replay.getBooleanExtra("ride_history", false));
    ClientAddressActivity page = Robolectric.buildActivity(ClientAddressActivity.class, replay).setup().get();
    Map<?, ?> local = (Map<?, ?>) new Host.Call(page, "miscobros/client_address", "ride", null).answered().value;
    assertEquals(3, ((List<?>) local.get("replay")).size());

    Host.click(main, rows.get(0));
    page = Robolectric.buildActivity(ClientAddressActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    Map<?, ?> remoteRide = (Map<?, ?>) new Host.Call(page, "miscobros/client_address", "ride", null).answered().value;
    // The remote ride replays exactly the one point that was posted.
    assertEquals(List.of(List.of(13.7, -89.2, later)), remoteRide.get("replay"));
  }

  @Test
  public void offlineHistoryListsLocalRidesAndSaysSo() throws Exception {
    Host.signedIn();
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    long route = Host.route("+50372224444", 600L);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The property is set only around the ride and the first history load. The finally block
    // clears it even if the wait times out, so later steps and tests run without it.
    System.setProperty(StandInServer.OFFLINE, "true");
    try {
      Host.ride(route, 2);
      Host.click(main, "Historial");
      Host.await(() -> Host.view(main, "Cargando historial") == null);
    } finally {
      System.clearProperty(StandInServer.OFFLINE);
    }
    assertTrue(Host.view(main, "sin conexión") != null);
    assertTrue(Host.texts(main).stream()
      .anyMatch(view -> view.getText().toString().endsWith(" · " + Host.ORIGIN + " → " + Host.DESTINATION)));

    // A second load without the property hides the marker and syncs the ride recorded while it was
    // set.
    Host.click(main, "Historial");
    Host.await(() -> Host.view(main, "Cargando historial") == null);
    assertEquals(null, Host.view(main, "sin conexión"));
    assertEquals(1, Host.count("SELECT history_synced FROM rides WHERE id=?", Long.toString(route)));
  }
}
