/*
 * Sends ride-related SMS messages and tracks what happens to them: a pickup notice, a link to an
 * uploaded trip map, and a trip summary with fare and balance. Each message has a key such as
 * "pickup:…", "map:<history>" or "summary:<history>". All of its state lives in one
 * SharedPreferences file under suffixes of that key: ":parts", ":failed", ":uploaded",
 * ":database", ":fare", ":offline:<n>", ":false:<n>" and ":true:<n>". send commits ":parts" before
 * handing text to the radio, and every sender checks it first, so a key is never sent twice.
 * Per-part sent and delivered broadcasts come back to onReceive. When every part of a map SMS is
 * sent, onReceive queues the summary.
 */
package com.renrerix.miscobros;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers build and send the messages. The receiver instance handles the per-part sent and
 * delivered PendingIntents created by callback.
 */
public final class RideShare extends BroadcastReceiver {
    /**
     * Request code passed to requestPermissions by request.
     */
    static final int SMS_PERMISSION = 318;
    private static final String BUCKET = "mapas-carreras";
    private static final String CHANNEL = "mapas_sms";
    /**
     * One worker thread, so pickup notices run off the caller's thread and one at a time.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Gives an ended ride a history id, then returns the Runnable to run once permissions are
     * settled. If no id can be obtained, the Runnable only posts a failure notification. Otherwise
     * it warns when offline and queues the map job.
     */
    static Runnable afterPermission(Activity activity, String owner, long ride, List<?> guides) {
        Context context = activity.getApplicationContext();
        String trip = null;
        try (SQLiteDatabase db = RideTrackingService.open(context, owner)) {
            ContentValues values = new ContentValues();
            values.put("history_id", UUID.randomUUID().toString());
            String[] where = {Long.toString(ride)};
            // The update only matches when history_id is still null, so repeated calls keep the
            // first UUID, and the select below reads whichever one is stored. A ride that has not
            // ended matches neither statement, so trip stays null.
            db.update("rides", values, "id=? AND ended IS NOT NULL AND history_id IS NULL", where);
            try (Cursor cursor = db.rawQuery(
                    "SELECT history_id FROM rides WHERE id=? AND ended IS NOT NULL", where)) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) trip = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            trip = null;
        }
        if (trip == null) {
            // No history id exists yet, so the notification key falls back to owner and ride.
            return () -> notify(context, owner + ":" + ride,
                    "No se pudo poner el mapa del viaje en la cola.");
        }
        final String history = trip;
        return () -> {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            // Having no network only adds a warning; the enqueue below is still attempted. Both
            // notifications share the "map:" key, so an enqueue failure replaces the warning.
            if (manager.getActiveNetwork() == null)
                notify(context, "map:" + history, "Envío pendiente de conexión a Internet.");
            // Passes false for the last argument, whereas the no-service retry path in
            // retryWithoutService passes true.
            if (!RideShareJob.enqueue(context, owner, history, guides, false))
                notify(context, "map:" + history, "No se pudo poner el mapa del viaje en la cola.");
        };
    }

    /**
     * Single preferences file that holds every per-message key used in this class.
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("mapas_envio", Context.MODE_PRIVATE);
    }

    /**
     * Runs result at once and returns null when nothing is missing. Otherwise it asks for the
     * missing permissions under SMS_PERMISSION and returns result for the caller to run from its
     * permission callback. Notification permission is only requested on API 33 and above.
     */
    static Runnable request(Activity activity, Runnable result) {
        ArrayList<String> needed = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.SEND_SMS);
        }
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (needed.isEmpty()) {
            result.run();
            return null;
        }
        activity.requestPermissions(needed.toArray(new String[0]), SMS_PERMISSION);
        return result;
    }

    /**
     * Captures the application context rather than the activity, then defers sendPickup to WORK
     * until the returned Runnable is run.
     */
    static Runnable pickup(Activity activity, String database, long ride,
                           String appointmentId, long estimatedPickupAt) {
        Context context = activity.getApplicationContext();
        return () -> WORK.execute(
                () -> sendPickup(context, database, ride, appointmentId, estimatedPickupAt));
    }

    private static void sendPickup(Context context, String owner, long ride,
                                   String id, long estimatedPickupAt) {
        // The key doubles as the duplicate guard. With owner "a.db", ride 7 and appointment "x",
        // it is "pickup:a.db:7:x". A manual notice starts as "pickup:a.db:7:manual" and gets an
        // end-time suffix below.
        String updateId = "pickup:" + owner + ":" + ride + ":" + (id == null ? "manual" : id);
        try (SQLiteDatabase db = RideTrackingService.open(context, owner);
             Cursor cursor = db.rawQuery("SELECT c.remote_id,r.destination,r.route_uuid,"
                     + "r.started,r.ended FROM rides r JOIN clients c ON c.id=r.client WHERE "
                     + "r.id=? AND r.archived=0 AND r.delete_at IS NULL",
                     new String[]{Long.toString(ride)})) {
            // A missing ride, client remote id or destination ends up in the catch, which posts
            // the generic failure notification.
            if (!cursor.moveToFirst() || cursor.isNull(0) || cursor.isNull(1)) throw new IOException();
            // A ride that has started but not ended needs no pickup notice.
            if (!cursor.isNull(3) && cursor.isNull(4)) return;
            // Round-tripping through UUID rejects a malformed id with an exception, which the
            // catch handles. It also keeps the value safe to splice into the query string.
            String clientId = UUID.fromString(cursor.getString(0)).toString();
            String destination = cursor.getString(1).trim();
            if (id == null) {
                String route = cursor.getString(2);
                // Appends the latest end time among rides on the same route or this ride. A manual
                // notice sent after another ride has ended therefore gets a new key and is not
                // blocked by an older ":parts" entry. A null route is bound as an empty string.
                try (Cursor last = db.rawQuery("SELECT MAX(ended) FROM rides WHERE "
                        + "route_uuid=? OR id=?", new String[]{route == null ? "" : route,
                        Long.toString(ride)})) {
                    updateId += ":" + (last.moveToFirst() ? last.getLong(0) : 0L);
                }
            }
            // ":parts" exists only once send has committed it, so this notice was already handed
            // to the SMS system.
            if (state(context).contains(updateId + ":parts")) return;
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                notify(context, updateId,
                        "No se pudo avisar al pasajero. Falta el permiso para enviar SMS.");
                return;
            }
            SessionStore sessionStore = new SessionStore(context);
            org.json.JSONObject session = sessionStore.read();
            if (session == null) throw new IOException();
            org.json.JSONObject authenticatedUser = session.getJSONObject("user");
            String authenticated = UUID.fromString(authenticatedUser.getString("id")).toString();
            // The open database must be the one named after the signed-in user, for example
            // "mis-cobros-<uuid>.db". A mismatch aborts through the catch.
            if (!owner.equals("mis-cobros-" + authenticated + ".db"))
                throw new IOException();
            org.json.JSONObject metadata = authenticatedUser.optJSONObject("app_metadata");
            String driverName = metadata == null ? "" : metadata.optString("nombre", "").trim();
            SupabaseClients supabase = new SupabaseClients(sessionStore);
            // Any exception from this check reaches the catch, so no SMS goes out for that
            // appointment.
            if (id != null) new TripAgenda(supabase).checkCanStart(id);
            org.json.JSONArray response = supabase.requestResource("GET", "clientes",
                    "?select=nombre,telefono&eliminar_en=is.null&id=eq." + clientId, null, null);
            if (response.length() != 1) throw new IOException();
            org.json.JSONObject row = response.getJSONObject(0);
            // Spaces, parentheses and hyphens are removed, then the number must be "+", a nonzero
            // digit and 6 to 14 more digits. For example "+1 (555) 123-4567" becomes
            // "+15551234567", which passes. "5551234567" fails for lack of "+".
            String phone = row.optString("telefono", "").replaceAll("[ ()-]", "");
            if (!phone.matches("\\+[1-9][0-9]{6,14}")) {
                notify(context, updateId, "No se pudo avisar al pasajero. Su teléfono no está "
                        + "registrado en formato internacional.");
                return;
            }
            String name = row.optString("nombre", "").trim();
            String greeting = name.isEmpty() ? "Hola." : "Hola, " + name + ".";
            String vehicle = driverName.isEmpty() ? "Soy su conductor."
                    : "Soy " + driverName + ", su conductor.";
            String timing = "en cuanto usted aborde";
            // Only a future pickup time is shown as a clock time, in Spanish, in the device's zone
            // and 12/24-hour setting. A past or zero value keeps the "en cuanto usted aborde"
            // wording.
            if (estimatedPickupAt > System.currentTimeMillis()) {
                String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm"
                        : "h:mm a";
                java.time.format.DateTimeFormatter format =
                        java.time.format.DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("es"))
                                .withZone(java.time.ZoneId.systemDefault());
                timing = "a las " + format.format(java.time.Instant.ofEpochMilli(estimatedPickupAt));
            }
            String message = greeting + " " + vehicle + " He llegado al punto de recogida. "
                    + "Saldremos hacia " + destination + " " + timing + ".\n\nEsperando por usted.";
            send(context, updateId, phone, message);
        } catch (Exception unexpected) {
            notify(context, updateId, "No se pudo enviar el aviso de recogida al pasajero.");
        }
    }

    /**
     * Uploads the trip map once, signs a link and texts it to the client. It returns true for the
     * outcomes its notifications call pending, and false when the SMS was handed off, was already
     * sent, or cannot proceed. cancelled is checked after rendering and after signing.
     */
    static boolean share(Context context, String owner, String history, List<?> guides,
                         AtomicBoolean cancelled) {
        String id = "map:" + history;
        SharedPreferences values = state(context);
        if (values.contains(id + ":parts")) return false;
        // step names the stage in progress, so the generic catch can say which step failed.
        String step = "preparar el mapa";
        try (SQLiteDatabase db = RideTrackingService.open(context, owner);
             Cursor cursor = db.rawQuery("SELECT c.remote_id,r.id FROM rides r JOIN clients c ON "
                     + "c.id=r.client WHERE r.history_id=? AND r.ended IS NOT NULL",
                     new String[]{history})) {
            // No ended ride carries this history id, so the method returns false without a
            // notification.
            if (!cursor.moveToFirst()) return false;
            if (cursor.isNull(0)) throw new IOException();
            String client = UUID.fromString(cursor.getString(0)).toString();
            long ride = cursor.getLong(1);
            SessionStore sessionStore = new SessionStore(context);
            SupabaseClients supabase = new SupabaseClients(sessionStore);
            org.json.JSONObject session = sessionStore.read();
            if (session == null) throw new SupabaseClients.LoginRequired();
            String authenticated = UUID.fromString(session.getJSONObject("user")
                    .getString("id")).toString();
            if (!owner.equals("mis-cobros-" + authenticated + ".db")) {
                throw new SupabaseClients.LoginRequired();
            }
            // Storage path is bucket/user/history.jpg, so each trip maps to one object per user.
            String object = BUCKET + "/" + authenticated + "/" + history + ".jpg";
            // ":uploaded" lets a retry after a later failure skip both rendering and uploading.
            if (!values.getBoolean(id + ":uploaded", false)) {
                byte[] image = RideMapImage.render(context, db, ride, guides);
                if (cancelled.get()) return true;
                step = "subir el mapa al Dell";
                try {
                    supabase.rideMapRequest("object/" + object, image, "image/jpeg");
                } catch (SupabaseClients.HttpError failed) {
                    // An upload rejected because the object already exists counts as success. This
                    // covers a retry after an upload whose flag was never committed.
                    if (!failed.objectExists) throw failed;
                }
                // commit rather than apply, so the flag is on disk before any later step can fail.
                values.edit().putBoolean(id + ":uploaded", true).commit();
            }
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                notify(context, id,
                        "Mapa guardado en el Dell. Concede el permiso de SMS para completar el envío.");
                return true;
            }
            step = "consultar el teléfono del cliente";
            org.json.JSONArray response = supabase.requestResource("GET", "clientes",
                    "?select=telefono&eliminar_en=is.null&id=eq." + client, null, null);
            // Zero or several matching clients returns false with no notification.
            if (response.length() != 1) return false;
            String phone = response.getJSONObject(0).optString("telefono", "")
                    .replaceAll("[ ()-]", "");
            if (!phone.matches("\\+[1-9][0-9]{6,14}")) {
                notify(context, id,
                        "Mapa guardado en el Dell. Corrige el número del cliente para enviar el SMS.");
                return true;
            }
            step = "crear el enlace";
            // The link lasts 86400 seconds, matching the 24 hours promised in the message.
            String url = sign(supabase, object);
            if (cancelled.get()) return true;
            step = "enviar el SMS";
            // The owner is stored before sending, so onReceive can later queue the summary or a
            // retry against the same database.
            values.edit().putString(id + ":database", owner).commit();
            send(context, id, phone, "MisCobros: mapa de tu viaje. Disponible por 24 horas. "
                    + url);
        } catch (RideMapImage.NoTrack insufficient) {
            notify(context, id, "No se envió el mapa. El viaje no tiene suficientes puntos GPS.");
            return false;
        } catch (SupabaseClients.LoginRequired expired) {
            notify(context, id, "Envío pendiente. Inicia sesión en MisCobros para completar el envío.");
            return true;
        } catch (Exception unexpected) {
            // A ":parts" entry means the failure happened at or after send's commit, so the SMS
            // may already be out. Returning false prevents a duplicate.
            if (values.contains(id + ":parts")) {
                notify(context, id, "No se pudo confirmar el envío por SMS. "
                        + "Se evitó un posible duplicado.");
                return false;
            }
            notify(context, id, "Envío pendiente. Falló el paso de "
                    + step + ". Se volverá a intentar.");
            return true;
        }
        return false;
    }

    /**
     * Same flow as share, but the message carries origin, destination, fare and USD balance. True
     * and false have the same meaning as there.
     */
    static boolean sendTripSummary(Context context, String owner, String history,
                                   AtomicBoolean cancelled) {
        String id = "summary:" + history;
        SharedPreferences values = state(context);
        if (values.contains(id + ":parts")) return false;
        try (SQLiteDatabase db = RideTrackingService.open(context, owner);
             Cursor cursor = db.rawQuery("SELECT c.remote_id,r.origin,r.destination,r.route_uuid,"
                     + "r.auto_fare,r.cents FROM rides r JOIN clients c ON "
                     + "c.id=r.client WHERE r.history_id=? AND r.ended IS NOT NULL",
                     new String[]{history})) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) return false;
            String client = UUID.fromString(cursor.getString(0)).toString();
            String origin = cursor.getString(1);
            String destination = cursor.getString(2);
            String route = cursor.getString(3);
            // The fare is looked up from the remote charge only when auto_fare is set and no cents
            // value is stored. Otherwise it comes from the saved route, when the ride has one.
            boolean automatic = cursor.getInt(4) != 0 && cursor.isNull(5);
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                notify(context, id, "Resumen pendiente. Concede permiso para enviar SMS.");
                return true;
            }
            SessionStore sessionStore = new SessionStore(context);
            org.json.JSONObject session = sessionStore.read();
            if (session == null) throw new SupabaseClients.LoginRequired();
            org.json.JSONObject currentUser = session.getJSONObject("user");
            // The user id is compared as stored, without the UUID round-trip used in share.
            if (!owner.equals("mis-cobros-" + currentUser.getString("id") + ".db")) {
                throw new SupabaseClients.LoginRequired();
            }
            SupabaseClients supabase = new SupabaseClients(sessionStore);
            org.json.JSONArray response = supabase.requestResource("GET", "clientes",
                    "?select=nombre,telefono&eliminar_en=is.null&id=eq." + client, null, null);
            if (response.length() != 1) return false;
            org.json.JSONObject row = response.getJSONObject(0);
            String phone = row.optString("telefono", "").replaceAll("[ ()-]", "");
            if (!phone.matches("\\+[1-9][0-9]{6,14}")) {
                notify(context, id, "Resumen pendiente. Corrige el número del pasajero.");
                return true;
            }
            // The fare is fixed on the first attempt that gets this far, with -1 when none is
            // found. Retries reuse it, so a resent summary shows the same fare even if remote data
            // changes.
            String fareKey = id + ":fare";
            long lockedFare = values.getLong(fareKey, -1);
            if (!values.contains(fareKey)) {
                Long cents = null;
                if (automatic) {
                    // Syncs the ride history first so its charge exists remotely. The first charge
                    // row returned is used.
                    new RideHistory(supabase).ensureSynced(db, history);
                    org.json.JSONArray charges = supabase.requestResource("GET", "movimientos",
                            "?select=importe_centavos&tipo=eq.cobro&carrera_id=eq."
                                    + UUID.fromString(history), null, null);
                    if (charges.length() != 0) {
                        cents = charges.getJSONObject(0).getLong("importe_centavos");
                    }
                } else if (route != null) {
                    cents = new SavedRoutes(supabase).fare(route);
                }
                lockedFare = cents == null ? -1 : cents;
                values.edit().putLong(fareKey, lockedFare).commit();
            }
            org.json.JSONArray rows = supabase.requestResource("GET", "saldos_por_moneda",
                    "?select=saldo_centavos&moneda=eq.USD&cliente_id=eq." + client, null, null);
            // A client with no USD balance row is shown as $0.00 USD.
            long balance = rows.length() == 0 ? 0 : rows.getJSONObject(0)
                    .getLong("saldo_centavos");
            String driver = currentUser.optJSONObject("app_metadata") == null ? ""
                    : currentUser.getJSONObject("app_metadata").optString("nombre", "").trim();
            driver = driver.isEmpty() ? "Su conductor" : driver + ", su conductor";
            String fare = lockedFare < 0 ? "Sin registrar" : usd(lockedFare);
            String message = "Hola, " + row.getString("nombre")
                    + ". Gracias por viajar conmigo. Fue un gusto llevarla a su destino.\n\n"
                    + "Origen · " + origin + "\n"
                    + "Destino · " + destination + "\n"
                    + "Tarifa del viaje · " + fare + "\n"
                    + "Saldo disponible en miBanco · " + usd(balance) + "\n\n"
                    + "Hasta su próximo viaje.\n" + driver + "\n\nhttp://www.studio.example";
            // Cancellation is checked after all lookups but before ":database" and ":parts" are
            // written, so a cancelled run leaves no send guard behind.
            if (cancelled.get()) return true;
            values.edit().putString(id + ":database", owner).commit();
            send(context, id, phone, message);
        } catch (Exception unexpected) {
            if (values.contains(id + ":parts")) {
                notify(context, id, "No se pudo confirmar el SMS del resumen. "
                        + "Se evitó un posible duplicado.");
                return false;
            }
            notify(context, id, "Resumen pendiente. La app volverá a intentar enviarlo.");
            return true;
        }
        return false;
    }

    /**
     * Formats cents with two decimals: 12345 becomes "$123.45 USD", and -500 becomes "−$5.00 USD"
     * with a typographic minus before the dollar sign.
     */
    private static String usd(long cents) {
        return (cents < 0 ? "−" : "") + "$"
                + BigDecimal.valueOf(cents, 2).abs().toPlainString() + " USD";
    }

    /**
     * Asks storage for a signed URL valid for 86400 seconds. A returned path starting with
     * "/storage/v1/" has that prefix cut. The path must then begin with
     * "/object/sign/<object>?token=", or an IOException is thrown. The URL is rebuilt from the
     * configured base, minus any trailing slash, plus "/storage/v1".
     */
    private static String sign(SupabaseClients supabase, String object) throws Exception {
        String body = "{\"expiresIn\":86400}";
        org.json.JSONObject response = supabase.rideMapRequest("object/sign/" + object,
                body.getBytes(StandardCharsets.UTF_8), "application/json");
        String signed = response.getString("signedURL");
        if (signed.startsWith("/storage/v1/")) signed = signed.substring("/storage/v1".length());
        if (!signed.startsWith("/object/sign/" + object + "?token=")) {
            throw new IOException();
        }
        return BuildConfig.SUPABASE_URL.replaceFirst("/$", "") + "/storage/v1" + signed;
    }

    /**
     * Splits the text, creates one sent and one delivered PendingIntent per part, and records the
     * part count, in that order, before sending. A synchronous rejection marks the key failed and
     * rethrows to the caller's catch.
     */
    private static void send(Context context, String id, String phone, String message)
            throws Exception {
        SmsManager sms = Build.VERSION.SDK_INT >= 31
                ? context.getSystemService(SmsManager.class)
                : SmsManager.getDefault();
        if (sms == null) throw new IOException();
        ArrayList<String> parts;
        try {
            // If the platform splitter throws SecurityException, the local UCS-2 splitter is used
            // instead.
            parts = sms.divideMessage(message);
        } catch (SecurityException unexpected) {
            parts = splitUnicodeSms(message);
        }
        ArrayList<PendingIntent> sent = new ArrayList<>(), delivered = new ArrayList<>();
        for (int index = 0; index < parts.size(); index++) {
            sent.add(callback(context, id, index, false));
            delivered.add(callback(context, id, index, true));
        }
        // Nothing is sent unless the ":parts" guard is safely on disk, so a crash after sending
        // cannot lead to a resend.
        if (!state(context).edit().putInt(id + ":parts", parts.size()).commit()) {
            throw new IOException();
        }
        try {
            sms.sendMultipartTextMessage(phone, null, parts, sent, delivered);
        } catch (RuntimeException rejected) {
            // ":failed" makes onReceive ignore any later callbacks for this key.
            state(context).edit().putBoolean(id + ":failed", true).apply();
            throw rejected;
        }
    }

    /**
     * A message of up to 70 chars stays one part; a longer one is cut into 66-char parts. For
     * example, 150 chars give 66, 66 and 18. A cut that would fall between a high and a low
     * surrogate moves back one char, so the pair stays together.
     */
    static ArrayList<String> splitUnicodeSms(String message) {
        int limit = message.length() <= 70 ? 70 : 66;
        ArrayList<String> parts = new ArrayList<>();
        int offset = 0;
        while (offset < message.length()) {
            int end = Math.min(offset + limit, message.length());
            if (end < message.length() && Character.isHighSurrogate(message.charAt(end - 1))
                    && Character.isLowSurrogate(message.charAt(end))) end--;
            parts.add(message.substring(offset, end));
            offset = end;
        }
        return parts;
    }

    /**
     * The data URI is unique per key, part and kind, so PendingIntents with request code 0 don't
     * collapse into one. The key is URI-encoded because it contains colons. ONE_SHOT lets each
     * callback fire at most once.
     */
    private static PendingIntent callback(Context context, String id, int part, boolean delivery) {
        Intent intent = new Intent(context, RideShare.class)
                .setAction(delivery ? "delivered" : "sent")
                .setData(Uri.parse("miscobros://sms/" + Uri.encode(id) + "/" + part + "/" + delivery))
                .putExtra("trip", id).putExtra("part", part);
        // Delivery reports must stay mutable so the system can attach the status PDU.
        int flags = (delivery ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
                | PendingIntent.FLAG_ONE_SHOT;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Records each part's sent or delivered result and raises notifications for the outcome.
     * Callbacks for unknown parts, for keys already marked failed, and for other actions are
     * ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("trip");
        int part = intent.getIntExtra("part", -1);
        if (id == null || part < 0) return;
        SharedPreferences values = state(context);
        int total = values.getInt(id + ":parts", 0);
        // A key without ":parts" has total 0, so every callback for it is dropped. This happens
        // after retryWithoutService clears it.
        if (part >= total || values.getBoolean(id + ":failed", false)) return;
        boolean delivery = "delivered".equals(intent.getAction());
        if (!delivery && !"sent".equals(intent.getAction())) return;
        // For map and summary keys, a no-service or radio-off send error is handed to the offline
        // retry. For pickup keys, that error falls through and is reported as a failure.
        if (!delivery && (id.startsWith("map:") || id.startsWith("summary:"))
                && retryWithoutService(context, id, part, total, getResultCode())) return;
        String reason = "El operador informó un problema de entrega del SMS.";
        if (delivery && getResultCode() == Activity.RESULT_OK) {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            String format = intent.getStringExtra("format");
            if (pdu == null || format == null) return;
            SmsMessage report = SmsMessage.createFromPdu(pdu, format);
            if (report == null || !report.isStatusReportMessage()) return;
            int status = report.getStatus();
            if ("3gpp".equals(format)) {
                // In 3GPP reports, statuses 32 to 63 are ignored with nothing recorded. Statuses
                // 64 and above mark the key failed. Statuses 1 to 31 are dropped silently. In
                // other formats, any nonzero status is dropped.
                if (status >= 32 && status < 64) return;
                if (status != 0) {
                    if (status >= 64) failed(context, id, reason);
                    return;
                }
            } else if (status != 0) {
                return;
            }
        } else if (getResultCode() != Activity.RESULT_OK) {
            failed(context, id, !delivery
                    ? "El teléfono no pudo enviar el SMS del viaje." : reason);
            return;
        }
        // Records success per part, for example "map:<h>:false:0" for part 0 sent and
        // "map:<h>:true:0" for it delivered.
        values.edit().putBoolean(id + ":" + delivery + ":" + part, true).apply();
        // Once every map part is marked sent, the summary is queued for the same history using the
        // stored owner. Later sent callbacks can queue it again; sendTripSummary's ":parts" guard
        // prevents a second SMS.
        if (!delivery && id.startsWith("map:")) {
            boolean sentAll = true;
            for (int index = 0; index < total; index++) {
                sentAll &= values.getBoolean(id + ":false:" + index, false);
            }
            String owner = values.getString(id + ":database", null);
            if (sentAll && owner != null && !RideShareJob.enqueueSummary(context, owner,
                    id.substring("map:".length()), false)) {
                notify(context, "summary:" + id.substring("map:".length()),
                        "No se pudo programar el SMS del resumen.");
            }
        }
        // While any part still lacks a delivery record, the "unconfirmed" notice is posted only if
        // every part is already sent. Otherwise nothing is posted. When all parts are delivered,
        // the final notice replaces it under the same key.
        for (int index = 0; index < total; index++) {
            if (!values.getBoolean(id + ":true:" + index, false)) {
                boolean allSentParts = true;
                for (int sent = 0; sent < total; sent++) {
                    allSentParts &= values.getBoolean(id + ":false:" + sent, false);
                }
                if (allSentParts) notify(context, id, "SMS enviado. Entrega sin confirmar.");
                return;
            }
        }
        notify(context, id, "SMS enviado y entregado.");
    }

    /**
     * Returns true when it has taken over the callback. It waits until every part has reported no
     * service, then clears ":parts" and the offline marks so the sender's guard passes again. It
     * then queues a retry with the flag set to true. ":uploaded", ":fare" and ":database" survive,
     * so the retry skips the upload and keeps the fare.
     */
    private static boolean retryWithoutService(Context context, String id, int part,
                                               int total, int result) {
        if (result != SmsManager.RESULT_ERROR_NO_SERVICE
                && result != SmsManager.RESULT_ERROR_RADIO_OFF) return false;
        SharedPreferences values = state(context);
        values.edit().putBoolean(id + ":offline:" + part, true).apply();
        for (int index = 0; index < total; index++) {
            if (!values.getBoolean(id + ":offline:" + index, false)) return true;
        }
        String owner = values.getString(id + ":database", null);
        // Without a stored owner no retry can be queued, so the key is marked failed.
        if (owner == null) {
            failed(context, id, "El teléfono no tenía señal para enviar el SMS.");
            return true;
        }
        SharedPreferences.Editor reset = values.edit().remove(id + ":parts");
        for (int index = 0; index < total; index++) reset.remove(id + ":offline:" + index);
        // The job is queued only if the reset was committed; if it fails, the key is marked failed
        // below.
        boolean queued = reset.commit() && (id.startsWith("summary:")
                ? RideShareJob.enqueueSummary(context, owner,
                id.substring("summary:".length()), true)
                : RideShareJob.enqueue(context, owner,
                id.substring("map:".length()), null, true));
        if (!queued) {
            failed(context, id, "El teléfono no tenía señal y no se pudo programar el reintento.");
        } else {
            notify(context, id, "El teléfono no tenía señal de SMS. "
                    + "Se intentará nuevamente en una hora.");
        }
        return true;
    }

    /**
     * Setting ":failed" first makes later callbacks for the key be ignored.
     */
    private static void failed(Context context, String id, String message) {
        state(context).edit().putBoolean(id + ":failed", true).apply();
        notify(context, id, message);
    }

    /**
     * Ensures the channel exists, then posts under the key as tag with a fixed id. Each message
     * thus keeps a single notification that later updates replace. The title is chosen from the
     * key prefix.
     */
    static void notify(Context context, String id, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Envío de mapas por SMS", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_client_map)
                .setContentTitle(id.startsWith("pickup:") ? "Aviso de recogida"
                        : id.startsWith("summary:") ? "Resumen del viaje" : "Mapa del viaje")
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true).build();
        manager.notify(id, 441, notification);
    }
}
