/*
 * Estimates driving time and distance to a pickup and turns them into a departure time and a
 * reminder text. `estimate` and the public `between` turn places into latitude/longitude pairs
 * with `coordinates`, which parses a "lat,lon" string directly or asks the platform Geocoder. The
 * private `between` then asks the public OSRM routing service for one driving route. The resulting
 * instance stores rounded-up minutes and meters, which `departure` and `message` read.
 */
package com.renrerix.miscobros;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PickupEstimate {
    static final long PREPARATION_MILLIS = 30 * 60_000L;

    final long minutes;
    final double meters;

    /**
     * Rejects NaN, infinite or negative inputs so every stored estimate is usable. Seconds are
     * rounded up to whole minutes: 61 s gives 2 min and 0 s gives 0 min.
     */
    PickupEstimate(double seconds, double meters) {
        if (!Double.isFinite(seconds) || seconds < 0
                || !Double.isFinite(meters) || meters < 0) {
            throw new IllegalArgumentException("Estimación de recogida inválida");
        }
        minutes = (long) Math.ceil(seconds / 60.0);
        this.meters = meters;
    }

    /**
     * Subtracts the driving time from the pickup instant in epoch milliseconds; for example, 17
     * minutes moves the departure 1,020,000 ms earlier.
     */
    long departure(long pickupAt) {
        return pickupAt - minutes * 60_000L;
    }

    /**
     * The origin is the device's GPS fix, so only the destination text goes through `coordinates`.
     */
    static PickupEstimate estimate(Context context, Location location, String destination) throws Exception {
        double[] point = coordinates(context, destination);
        return between(location.getLatitude(), location.getLongitude(), point[0], point[1]);
    }

    static PickupEstimate between(Context context, String origin, String destination) throws Exception {
        // Identical origin and destination strings short-circuit to a zero estimate with no
        // geocoding or network request.
        if (origin.equals(destination)) return new PickupEstimate(0, 0);
        double[] from = coordinates(context, origin);
        double[] to = coordinates(context, destination);
        return between(from[0], from[1], to[0], to[1]);
    }

    private static PickupEstimate between(
            double latitude, double longitude, double destinationLatitude, double destinationLongitude) throws Exception {
        // OSRM takes longitude before latitude in each pair. Locale.ROOT keeps a dot as the
        // decimal separator whatever the device locale, so latitude 40.4168 and longitude -3.7038
        // become "-3.703800,40.416800".
        String coordinates = String.format(Locale.ROOT, "%.6f,%.6f;%.6f,%.6f",
                longitude, latitude, destinationLongitude, destinationLatitude);
        URL url = new URL("https://router.project-osrm.org/route/v1/driving/"
                + coordinates + "?overview=false&steps=false");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "misCobros/0.3");
        connection.setConnectTimeout(6500);
        connection.setReadTimeout(6500);
        // Redirects are not followed, so only this host's own reply is read.
        connection.setInstanceFollowRedirects(false);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) body.write(buffer, 0, count);
            // Only the first route is used; its duration is in seconds and its distance in meters.
            // A reply with no routes throws here.
            JSONObject route = new JSONObject(body.toString("UTF-8")).getJSONArray("routes").getJSONObject(0);
            return new PickupEstimate(route.getDouble("duration"), route.getDouble("distance"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns {latitude, longitude}. Text with exactly one comma whose halves parse as in-range
     * numbers, such as "40.4,-3.7", is used as-is. Anything else, including "Calle Mayor, Madrid"
     * or "95,10", falls through to the Geocoder.
     */
    private static double[] coordinates(Context context, String place) throws IOException {
        String[] parts = place.split(",");
        if (parts.length == 2) {
            try {
                double latitude = Double.parseDouble(parts[0].trim());
                double longitude = Double.parseDouble(parts[1].trim());
                if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                    return new double[]{latitude, longitude};
                }
            } catch (NumberFormatException ignored) {}
        }
        Geocoder geocoder = new Geocoder(context);
        List<Address> results;
        try {
            results = geocoder.getFromLocationName(place, 1);
        } catch (IOException error) {
            throw new IOException("El servicio de direcciones no respondió.", error);
        }
        if (results == null || results.isEmpty()) {
            // When nothing matches, a trailing country suffix such as ", USA" or ", EE. UU." is
            // stripped case-insensitively and the lookup is retried once. Text without that suffix
            // is not retried.
            String address = place.replaceFirst("(?i),\\s*(?:EE\\.?\\s*UU\\.?|USA|United States|Estados Unidos)\\s*$", "");
            if (!address.equals(place)) results = geocoder.getFromLocationName(address, 1);
        }
        if (results == null || results.isEmpty()) throw new IOException("No se ubicó la dirección.");
        Address address = results.get(0);
        return new double[]{address.getLatitude(), address.getLongitude()};
    }

    /**
     * Builds a multi-line summary. The distance is shown in kilometres with one decimal, so 12345
     * m reads as 12.3 km using the default locale's separator.
     */
    String message(TripAgenda.Trip trip, Long previousMinutes, boolean locationChanged) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        String message = trip.passenger + " · " + trip.code
                + "\nRecogida: " + dateFormat.format(new Date(trip.pickupAt))
                + "\nOrigen: " + trip.origin
                + "\nDestino: " + trip.destination
                + "\nDesde tu última ubicación: " + String.format(Locale.getDefault(),
                        "%.1f km · %d min estimados", meters / 1000, minutes)
                + "\nHora de salida: " + dateFormat.format(new Date(departure(trip.pickupAt)));
        // With no earlier estimate, nothing is compared. Otherwise one reason line is appended,
        // together with the old minutes and the departure time they implied.
        if (previousMinutes == null) return message;
        String reason = locationChanged ? "Tu ubicación GPS cambió." : "Cambió el tiempo estimado por carretera.";
        return message + "\n" + reason + " Antes: " + previousMinutes + " min, salida a las "
                + timeFormat.format(new Date(trip.pickupAt - previousMinutes * 60_000L)) + ".";
    }
}
