/*
 * Covers the SMS side of a ride: the pickup notice sent through ClientAddressActivity's
 * notify_pickup method, and the jobs queued by Host.ride that send a map link and then a trip
 * summary. Jobs are run by hand through Host.runJob, and sent and delivery callbacks are fed back
 * through Host.report. Results are read from ShadowSmsManager's last multipart send and from the
 * notices collected by Host.notices. Each test starts signed in with location, SMS and
 * notification permissions granted.
 */
package com.renrerix.miscobros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.telephony.SmsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  private static final String CHANNEL = "miscobros/client_address";

  @Before
  public void signedIn() throws Exception {
    Host.signedIn();
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
      Manifest.permission.POST_NOTIFICATIONS);
  }

  private static Host.Call call(ClientAddressActivity page, String method, Object arguments) throws Exception {
    return new Host.Call(page, CHANNEL, method, arguments).answered();
  }

  @Test
  public void pickupNoticeNamesDriverDestinationAndTime() throws Exception {
    // The stored phone has a space and a hyphen; the SMS goes to +503 followed only by the digits.
    long route = Host.route("+503 7111-2222", 350L);
    ClientAddressActivity page = Robolectric.buildActivity(ClientAddressActivity.class,
      Host.ridePage(route).putExtra("pickup_at", System.currentTimeMillis() + 600_000)).setup().get();
    call(page, "notify_pickup", null);
    // Runs the queued send so the shadow records it before the check.
    Host.smsWork();
    ShadowSmsManager.TextMultipartParams sent = Host.sms().getLastSentMultipartTextMessageParams();
    assertEquals("+50371112222", sent.getDestinationAddress());
    String text = String.join("", sent.getParts());
    // Only the opening is fixed; the time at the end depends on pickup_at.
    assertTrue(text, text.startsWith("Hola, Ana. Soy Marta Ruiz, su conductor. He llegado al punto de recogida. "
      + "Saldremos hacia " + Host.DESTINATION + " a las "));

    // The same notice is not sent twice.
    Host.sms().clearLastSentMultipartTextMessageParams();
    // A second page for the same route sends nothing.
    call(Robolectric.buildActivity(ClientAddressActivity.class, Host.ridePage(route)).setup().get(), "notify_pickup", null);
    Host.smsWork();
    assertNull(Host.sms().getLastSentMultipartTextMessageParams());
  }

  @Test
  public void badPhoneOrSuspendedPickupGivesItsNotice() throws Exception {
    // "7111" has no leading +, so the notice says the phone is not in international format.
    long route = Host.route("7111", 350L);
    call(Robolectric.buildActivity(ClientAddressActivity.class, Host.ridePage(route)).setup().get(), "notify_pickup", null);
    Host.smsWork();
    assertTrue(Host.notices().contains("No se pudo avisar al pasajero. Su teléfono no está registrado en formato internacional."));

    long other = Host.route("+50371112223", 350L);
    SupabaseClients remote = new SupabaseClients(new SessionStore(Host.context()));
    new TripAgenda(remote).schedule("R1", "Ana", Host.ORIGIN, Host.DESTINATION, List.of(System.currentTimeMillis() + 7_200_000));
    // Reads the newest agenda row by recogida_en, which is the pickup just scheduled two hours
    // ahead, and suspends it.
    String id = remote.requestResource("GET", "agenda", "?select=id&order=recogida_en.desc&limit=1", null, null).getJSONObject(0).getString("id");
    remote.requestResource("PATCH", "agenda", "?id=eq." + id, new org.json.JSONObject().put("suspendida", true), null);
    call(Robolectric.buildActivity(ClientAddressActivity.class, Host.ridePage(other).putExtra("appointment_id", id)).setup().get(), "notify_pickup", null);
    Host.smsWork();
    // A suspended appointment gives the general failure notice and sends no SMS.
    assertTrue(Host.notices().contains("No se pudo enviar el aviso de recogida al pasajero."));
    assertNull(Host.sms().getLastSentMultipartTextMessageParams());
  }

  @Test
  public void mapLinkThenTripSummaryGoBySms() throws Exception {
    long route = Host.route("+50371114444", 425L);
    // Host.ride takes a route and a point count and queues the map job; four points are enough to
    // send.
    Host.ride(route, 4);
    JobInfo job = Host.jobs().get(0);
    // runJob returns the job service; non-null means the job ran.
    assertTrue(Host.runJob(job) != null);
    ShadowSmsManager.TextMultipartParams map = Host.sms().getLastSentMultipartTextMessageParams();
    assertEquals("+50371114444", map.getDestinationAddress());
    // The SMS carries a signed storage URL to a jpg under the user's folder in mapas-carreras,
    // ending in a token.
    Matcher link = Pattern.compile("https://api\\.studio\\.example/storage/v1/object/sign/mapas-carreras/"
      + Host.USER_ID + "/[-0-9a-f]+\\.jpg\\?token=\\S+").matcher(String.join("", map.getParts()));
    assertTrue(link.find());
    byte[] jpeg;
    try (InputStream stream = new URL(link.group()).openStream()) {
      jpeg = stream.readAllBytes();
    }
    // The first two bytes are the JPEG start-of-image marker.
    assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {jpeg[0], jpeg[1]});
    // The map is really drawn: the header band's dark green and the route's green.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
    // Pixel (700, 10) lies in the header band.
    assertTrue(near(image.getRGB(700, 10), 0x1c4033));
    boolean routeGreen = false;
    // Scans rows 49 to 683 across all 720 columns and stops at the first pixel close to the route
    // colour.
    for (int y = 49; y < 684 && !routeGreen; y++) {
      for (int x = 0; x < 720 && !routeGreen; x++) routeGreen = near(image.getRGB(x, y), 0x126345);
    }
    assertTrue(routeGreen);

    // Every part sent: the summary job is queued, and it sends the fare the server charged.
    for (int part = 0; part < map.getSentIntents().size(); part++) {
      // RESULT_OK on every part's sent intent gives the unconfirmed-delivery notice and queues a
      // job whose extras carry "summary".
      Host.report(map.getSentIntents().get(part), Activity.RESULT_OK, null);
    }
    assertTrue(Host.notices().contains("SMS enviado. Entrega sin confirmar."));
    JobInfo summary = Host.jobs().stream().filter(next -> next.getExtras().getBoolean("summary")).findFirst().get();
    Host.runJob(summary);
    String text = String.join("", Host.sms().getLastSentMultipartTextMessageParams().getParts());
    // A fare of 425 cents shows as $4.25, and the balance line shows the same amount negated.
    assertTrue(text, text.contains("Origen · " + Host.ORIGIN + "\nDestino · " + Host.DESTINATION
      + "\nTarifa del viaje · $4.25 USD\nSaldo disponible en miBanco · −$4.25 USD"));
  }

  /**
   * Compares blue, green and red (shifts 0, 8 and 16), ignoring alpha, and allows up to 12 per
   * channel; 0x1c4033 against 0x1e3e30 differs by 2, 2 and 3 and passes.
   */
  private static boolean near(int rgb, int expected) {
    for (int shift = 0; shift < 24; shift += 8) {
      if (Math.abs((rgb >> shift & 0xff) - (expected >> shift & 0xff)) > 12) return false;
    }
    return true;
  }

  @Test
  public void mapNeedsPointsLoginAndPermission() throws Exception {
    Host.ride(Host.route("+50371115555", 100L), 1);
    // One GPS point is too few: the job finishes and asks for no reschedule.
    RideShareJob service = Host.runJob(Host.jobs().get(0));
    assertTrue(Host.notices().contains("No se envió el mapa. El viaje no tiene suficientes puntos GPS."));
    assertTrue(shadowOf(service).getIsJobFinished());
    assertFalse(shadowOf(service).getIsRescheduleNeeded());

    // Clearing the queue makes get(0) the next ride's job.
    Host.context().getSystemService(android.app.job.JobScheduler.class).cancelAll();
    Host.ride(Host.route("+50371116666", 100L), 3);
    JobInfo job = Host.jobs().get(0);
    // Without SEND_SMS the job says the map is stored, stays unfinished and queues a retry.
    shadowOf(Host.context()).denyPermissions(Manifest.permission.SEND_SMS);
    service = Host.runJob(job);
    assertTrue(Host.notices().contains("Mapa guardado en el Dell. Concede el permiso de SMS para completar el envío."));
    // A retry is queued again an hour later.
    assertTrue(Host.jobs().get(0).getMinLatencyMillis() >= 3_600_000);
    assertFalse(shadowOf(service).getIsJobFinished());

    // With no session the same job says the send waits for sign-in.
    new SessionStore(Host.context()).clear();
    Host.runJob(job);
    assertTrue(Host.notices().contains("Envío pendiente. Inicia sesión en MisCobros para completar el envío."));
  }

  @Test
  public void smsCallbacksTellDeliveryRetryWithoutServiceAndStopAfterAFailure() throws Exception {
    Host.ride(Host.route("+50371117777", 100L), 3);
    Host.runJob(Host.jobs().get(0));
    ShadowSmsManager.TextMultipartParams map = Host.sms().getLastSentMultipartTextMessageParams();
    // Clears the queue first so the retry queued by the no-service callbacks is get(0).
    Host.context().getSystemService(android.app.job.JobScheduler.class).cancelAll();
    for (int part = 0; part < map.getSentIntents().size(); part++) {
      Host.report(map.getSentIntents().get(part), SmsManager.RESULT_ERROR_NO_SERVICE, null);
    }
    assertTrue(Host.notices().contains("El teléfono no tenía señal de SMS. Se intentará nuevamente en una hora."));
    JobInfo retry = Host.jobs().get(0);
    assertTrue(retry.getMinLatencyMillis() >= 3_600_000);

    // The retry sends again; OK sent results followed by the status reports below give the
    // delivered notice.
    Host.runJob(retry);
    map = Host.sms().getLastSentMultipartTextMessageParams();
    for (int part = 0; part < map.getSentIntents().size(); part++) {
      Host.report(map.getSentIntents().get(part), Activity.RESULT_OK, null);
    }
    // A status report PDU: delivered (status 0) for each part.
    byte[] delivered = {0, 0x06, 0x01, 0x0b, (byte) 0x91, 0x05, 0x73, 0x11, 0x71, 0x77, (byte) 0xf7,
      0x62, 0x21, 0x61, 0x21, 0, 0, 0, 0x62, 0x21, 0x61, 0x21, 0, 0, 0, 0};
    for (int part = 0; part < map.getDeliveryIntents().size(); part++) {
      Host.report(map.getDeliveryIntents().get(part), Activity.RESULT_OK, delivered);
    }
    assertTrue(Host.notices().contains("SMS enviado y entregado."));

    Host.ride(Host.route("+50371118888", 100L), 3);
    // The filter picks the map job, skipping any summary job left from the previous send.
    Host.runJob(Host.jobs().stream().filter(job -> !job.getExtras().getBoolean("summary")).findFirst().get());
    map = Host.sms().getLastSentMultipartTextMessageParams();
    Host.report(map.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
    assertTrue(Host.notices().contains("El teléfono no pudo enviar el SMS del viaje."));
    // After the generic failure on part 0, an OK on part 1 adds no further notice.
    int before = Host.notices().size();
    Host.report(map.getSentIntents().get(1), Activity.RESULT_OK, null);
    assertEquals(before, Host.notices().size());
  }
}
