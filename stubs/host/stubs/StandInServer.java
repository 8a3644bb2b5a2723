// Stand-in for the servers the app calls, which can't be reached here: the Supabase project
// (auth, REST tables, storage), the OSRM route server and the OpenStreetMap tile server. One
// HTTPS server on 127.0.0.1:443 answers by Host header; the JVM that runs the app maps the three
// names to this machine (stubs/hosts) and trusts its certificate (stubs/trust.p12).
// Run alone with the accounts of a JSON file: java stubs.StandInServer stubs/users.json (or, under
// Maven, the property stubs.users).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
  public static final String ANON_KEY = "stand-in-anon-key";
  private static final String STARTED = "stubs.server.started";
  public static final String OFFLINE = "stubs.server.offline";
  private static final long SESSION_SECONDS = 3600;

  private final List<JSONObject> users = new ArrayList<>();
  private final Map<String, String> accessTokens = new HashMap<>();
  private final Map<String, Long> accessExpiry = new HashMap<>();
  private final Map<String, String> refreshTokens = new HashMap<>();
  private final Map<String, Map<String, List<JSONObject>>> tables = new HashMap<>();
  private final Map<String, byte[]> objects = new HashMap<>();
  private final Map<String, String> signedTokens = new HashMap<>();
  private final Map<String, Long> signedExpiry = new HashMap<>();
  private final Map<String, Integer> failures = new HashMap<>();
  private byte[] tile;

  /**
   * Starts the server once per JVM (a sandbox has its own classes, so the flag is JVM-wide), in
   * the JVM that runs the app, which it also lets send PATCH.
   */
  public static synchronized void start() throws Exception {
    if (System.getProperty(STARTED) != null) return;
    serve();
    allowPatch();
    System.setProperty(STARTED, "true");
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0) System.setProperty("stubs.users", args[0]);
    serve();
    System.out.println("Stand-in server on https://127.0.0.1:443 (api.studio.example, "
        + "router.project-osrm.org, tile.openstreetmap.org)");
    Thread.currentThread().join();
  }

  private static void serve() throws Exception {
    String file = System.getProperty("stubs.users", "stubs/users.json");
    new StandInServer(new JSONArray(new String(Files.readAllBytes(Paths.get(file)),
        StandardCharsets.UTF_8))).listen();
  }

  /**
   * A phone's HTTP stack sends PATCH; the JVM's HttpURLConnection refuses it by a fixed list of
   * methods, so this host puts PATCH in the place of TRACE, which nothing here sends.
   */
  private static void allowPatch() throws Exception {
    Field field = HttpURLConnection.class.getDeclaredField("methods");
    field.setAccessible(true);
    String[] methods = (String[]) field.get(null);
    for (int index = 0; index < methods.length; index++) {
      if (methods[index].equals("TRACE")) methods[index] = "PATCH";
    }
  }

  private StandInServer(JSONArray accounts) throws JSONException {
    for (int index = 0; index < accounts.length(); index++) users.add(accounts.getJSONObject(index));
  }

  private void listen() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = "stand-in".toCharArray();
    try (InputStream input = new FileInputStream(Paths.get(System.getProperty("stubs.keystore",
        "stubs/server.p12")).toFile())) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newFixedThreadPool(4, work -> {
      Thread thread = new Thread(work, "stand-in-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      // A test takes the servers out of reach by this JVM-wide switch: the connection just closes.
      if (System.getProperty(OFFLINE) != null) return;
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      byte[] body = exchange.getRequestBody().readAllBytes();
      Reply reply;
      synchronized (this) {
        try {
          reply = host.equals("api.studio.example") ? supabase(exchange, body)
              : host.equals("router.project-osrm.org") ? route(exchange.getRequestURI().getPath())
              : host.equals("tile.openstreetmap.org") ? tile(exchange.getRequestURI().getPath())
              : new Reply(404, "{\"message\":\"unknown host\"}");
        } catch (JSONException | RuntimeException bad) {
          reply = new Reply(400, new JSONObject().put("message", String.valueOf(bad.getMessage())).toString());
        }
      }
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      if (reply.type.equals("image/png")) exchange.getResponseHeaders().set("Cache-Control", "max-age=604800");
      exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
      if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
    } catch (JSONException impossible) {
      throw new IOException(impossible);
    }
  }

  private static final class Reply {
    final int status;
    final byte[] body;
    final String type;

    Reply(int status, String json) { this(status, json.getBytes(StandardCharsets.UTF_8), "application/json"); }

    Reply(int status, byte[] body, String type) {
      this.status = status;
      this.body = body;
      this.type = type;
    }
  }

  // ---- Supabase: auth, REST and storage ----

  private Reply supabase(HttpExchange exchange, byte[] bytes) throws JSONException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (method.equals("GET") && path.startsWith("/storage/v1/object/sign/")) {
      return signedObject(path.substring("/storage/v1/object/sign/".length()), query.get("token"));
    }
    if (!ANON_KEY.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
      return new Reply(401, "{\"message\":\"Invalid API key\"}");
    }
    String text = new String(bytes, StandardCharsets.UTF_8);
    if (path.equals("/auth/v1/token") && method.equals("POST")) return token(query.get("grant_type"), new JSONObject(text));
    if (path.equals("/auth/v1/signup") && method.equals("POST")) return signup(new JSONObject(text));
    if (path.equals("/rest/v1/rpc/telefono_registrado") && method.equals("POST")) {
      return new Reply(200, String.valueOf(user("phone", new JSONObject(text).getString("telefono")) != null));
    }
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String account = accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
    if (account == null || accessExpiry.get(authorization.replaceFirst("^Bearer ", "")) < now()) {
      return new Reply(401, "{\"code\":\"PGRST301\",\"message\":\"JWT expired\"}");
    }
    String prefer = String.valueOf(exchange.getRequestHeaders().getFirst("Prefer"));
    if (path.startsWith("/rest/v1/")) return rest(account, method, path.substring(9), query, text, prefer);
    if (path.startsWith("/storage/v1/object/sign/") && method.equals("POST")) {
      return sign(path.substring("/storage/v1/object/sign/".length()), new JSONObject(text));
    }
    if (path.startsWith("/storage/v1/object/") && method.equals("POST")) {
      String name = path.substring("/storage/v1/object/".length());
      if (objects.containsKey(name)) {
        return new Reply(400, "{\"statusCode\":\"409\",\"error\":\"Duplicate\",\"message\":\"The resource already exists\"}");
      }
      objects.put(name, bytes);
      return new Reply(200, new JSONObject().put("Key", name).toString());
    }
    return new Reply(404, "{\"message\":\"not found\"}");
  }

  private static long now() { return System.currentTimeMillis() / 1000; }

  private JSONObject user(String field, String value) {
    for (JSONObject user : users) if (value != null && value.equals(user.optString(field, null))) return user;
    return null;
  }

  private Reply token(String grant, JSONObject body) throws JSONException {
    JSONObject user = null;
    if ("password".equals(grant)) {
      String login = body.has("email") ? body.getString("email") : body.optString("phone");
      // Like the real service, a login that failed five times in a row is rate limited.
      if (failures.getOrDefault(login, 0) >= 5) {
        return new Reply(429, "{\"error_code\":\"over_request_rate_limit\"}");
      }
      user = body.has("email") ? user("email", login) : user("phone", login);
      if (user != null && !user.getString("password").equals(body.optString("password"))) user = null;
      failures.put(login, user == null ? failures.getOrDefault(login, 0) + 1 : 0);
    } else if ("refresh_token".equals(grant)) {
      user = user("id", refreshTokens.remove(body.optString("refresh_token")));
    }
    if (user == null) return new Reply(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid login credentials\"}");
    return new Reply(200, session(user).toString());
  }

  private Reply signup(JSONObject body) throws JSONException {
    JSONObject data = body.getJSONObject("data");
    if (user("phone", body.getString("phone")) != null || user("username", data.getString("username")) != null) {
      return new Reply(422, "{\"code\":422,\"error_code\":\"user_already_exists\",\"msg\":\"User already registered\"}");
    }
    JSONObject user = new JSONObject().put("id", UUID.randomUUID().toString()).put("phone", body.getString("phone"))
        .put("password", body.getString("password")).put("username", data.getString("username"))
        .put("nombre", data.getString("nombre"));
    users.add(user);
    return new Reply(200, session(user).toString());
  }

  private JSONObject session(JSONObject user) throws JSONException {
    String access = UUID.randomUUID().toString();
    String refresh = UUID.randomUUID().toString();
    accessTokens.put(access, user.getString("id"));
    accessExpiry.put(access, now() + SESSION_SECONDS);
    refreshTokens.put(refresh, user.getString("id"));
    return new JSONObject().put("access_token", access).put("token_type", "bearer")
        .put("expires_in", SESSION_SECONDS).put("expires_at", now() + SESSION_SECONDS)
        .put("refresh_token", refresh)
        .put("user", new JSONObject().put("id", user.getString("id"))
            .put("email", user.optString("email", "")).put("phone", user.optString("phone", ""))
            .put("app_metadata", new JSONObject().put("nombre", user.optString("nombre", "")))
            .put("user_metadata", new JSONObject().put("username", user.optString("username", ""))));
  }

  /**
   * Tables are kept per account and created empty on first use for five known names. There is no
   * schema, so a POST keeps whatever columns its body sends, whereas PostgREST rejects a column
   * the table lacks.
   */
  private Reply rest(String account, String method, String table, Map<String, String> query,
      String text, String prefer) throws JSONException {
    Map<String, List<JSONObject>> own = tables.computeIfAbsent(account, key -> new HashMap<>());
    List<JSONObject> rows = table.equals("saldos_por_moneda") ? balances(own) : own.get(table);
    if (rows == null) {
      if (!List.of("clientes", "rutas", "agenda", "historial_carreras", "movimientos").contains(table)) {
        return new Reply(404, "{\"code\":\"42P01\",\"message\":\"relation does not exist\"}");
      }
      rows = new ArrayList<>();
      own.put(table, rows);
    }
    List<JSONObject> answer = new ArrayList<>();
    if (method.equals("POST")) {
      Object body = text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
      JSONArray added = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
      for (int index = 0; index < added.length(); index++) {
        JSONObject row = added.getJSONObject(index);
        if ("id".equals(query.get("on_conflict")) && prefer.contains("resolution=ignore-duplicates")
            && !filter(rows, Map.of("id", "eq." + row.optString("id"))).isEmpty()) continue;
        if (!row.has("id")) row.put("id", UUID.randomUUID().toString());
        if (table.equals("rutas")) row.put("codigo", "R" + (rows.size() + 1));
        if (table.equals("agenda") && !row.has("suspendida")) row.put("suspendida", false);
        rows.add(row);
        answer.add(row);
        if (table.equals("historial_carreras") && row.optBoolean("cobrar_tarifa")) charge(own, row);
      }
      return written(prefer, answer, 201);
    }
    if (method.equals("PATCH")) {
      JSONObject changes = new JSONObject(text);
      for (JSONObject row : filter(rows, query)) {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
          String key = keys.next();
          row.put(key, changes.get(key));
        }
        answer.add(row);
      }
      return written(prefer, answer, 200);
    }
    // Other methods, DELETE among them, get 405 here, whereas PostgREST deletes the rows that
    // match the filter.
    if (!method.equals("GET")) return new Reply(405, "{\"message\":\"method not allowed\"}");
    answer = filter(rows, query);
    if (query.containsKey("order")) {
      Comparator<JSONObject> order = null;
      for (String part : query.get("order").split(",")) {
        String column = part.split("\\.")[0];
        Comparator<JSONObject> next = (left, right) -> compare(left.opt(column), right.opt(column));
        if (part.endsWith(".desc")) next = next.reversed();
        order = order == null ? next : order.thenComparing(next);
      }
      answer.sort(order);
    }
    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
    int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
    JSONArray out = new JSONArray();
    for (int index = offset; index < answer.size() && index - offset < limit; index++) {
      out.put(select(answer.get(index), query.getOrDefault("select", "*")));
    }
    return new Reply(200, out.toString());
  }

  private static Reply written(String prefer, List<JSONObject> rows, int status) {
    if (!prefer.contains("return=representation")) return new Reply(status == 201 ? 201 : 204, new byte[0], "application/json");
    return new Reply(status, new JSONArray(rows).toString());
  }

  /** A ride row that asks for its fare adds a charge in USD for its route's fare. */
  private static void charge(Map<String, List<JSONObject>> own, JSONObject ride) throws JSONException {
    for (JSONObject route : own.getOrDefault("rutas", List.of())) {
      if (route.optString("id").equals(ride.optString("ruta_id")) && !route.isNull("tarifa_centavos")) {
        own.computeIfAbsent("movimientos", key -> new ArrayList<>()).add(new JSONObject()
            .put("id", UUID.randomUUID().toString()).put("cliente_id", ride.opt("cliente_id"))
            .put("tipo", "cobro").put("importe_centavos", route.getLong("tarifa_centavos"))
            .put("moneda", "USD").put("carrera_id", ride.getString("id")));
      }
    }
  }

  /** saldos_por_moneda: abonos less cobros for each client and currency. */
  private static List<JSONObject> balances(Map<String, List<JSONObject>> own) throws JSONException {
    Map<String, JSONObject> sums = new LinkedHashMap<>();
    for (JSONObject movement : own.getOrDefault("movimientos", List.of())) {
      String key = movement.optString("cliente_id") + "/" + movement.optString("moneda");
      JSONObject sum = sums.computeIfAbsent(key, ignored -> new JSONObject());
      sum.put("cliente_id", movement.opt("cliente_id")).put("moneda", movement.opt("moneda"));
      long amount = movement.optLong("importe_centavos");
      sum.put("saldo_centavos", sum.optLong("saldo_centavos")
          + ("abono".equals(movement.optString("tipo")) ? amount : -amount));
    }
    return new ArrayList<>(sums.values());
  }

  /**
   * Only is, eq and gte are understood. Any other operator that PostgREST supports, such as neq,
   * lt or in, makes every row fail to match here instead of filtering.
   */
  private static List<JSONObject> filter(List<JSONObject> rows, Map<String, String> query) {
    List<JSONObject> kept = new ArrayList<>();
    for (JSONObject row : rows) {
      boolean match = true;
      for (Map.Entry<String, String> condition : query.entrySet()) {
        if (List.of("select", "order", "limit", "offset", "on_conflict").contains(condition.getKey())) continue;
        String[] test = condition.getValue().split("\\.", 2);
        Object value = row.isNull(condition.getKey()) ? null : row.opt(condition.getKey());
        match &= test[0].equals("is") ? (test[1].equals("null") ? value == null : String.valueOf(value).equals(test[1]))
            : test[0].equals("eq") ? value != null && String.valueOf(value).equals(test[1])
            : test[0].equals("gte") && value != null && compare(value, test[1]) >= 0;
      }
      if (match) kept.add(row);
    }
    return kept;
  }

  /** Numbers by value, timestamps by instant, anything else as text; nulls last. */
  private static int compare(Object left, Object right) {
    if (left == null || right == null) return left == null ? (right == null ? 0 : 1) : -1;
    try {
      return Double.compare(Double.parseDouble(left.toString()), Double.parseDouble(right.toString()));
    } catch (NumberFormatException notNumbers) {
      try {
        return OffsetDateTime.parse(left.toString()).toInstant()
            .compareTo(OffsetDateTime.parse(right.toString()).toInstant());
      } catch (RuntimeException notTimes) {
        return left.toString().compareTo(right.toString());
      }
    }
  }

  /**
   * Only a flat comma list of plain names is understood. PostgREST's renames, casts and embedded
   * resources are not parsed, so such an entry comes back as a column holding null.
   */
  private static JSONObject select(JSONObject row, String columns) throws JSONException {
    if (columns.equals("*")) return new JSONObject(row.toString());
    JSONObject picked = new JSONObject();
    for (String column : columns.split(",")) picked.put(column, row.has(column) ? row.get(column) : JSONObject.NULL);
    return picked;
  }

  private Reply sign(String name, JSONObject body) throws JSONException {
    if (!objects.containsKey(name)) return new Reply(400, "{\"statusCode\":\"404\",\"error\":\"not_found\"}");
    String token = UUID.randomUUID().toString();
    signedTokens.put(token, name);
    signedExpiry.put(token, now() + body.getLong("expiresIn"));
    return new Reply(200, new JSONObject().put("signedURL", "/object/sign/" + name + "?token=" + token).toString());
  }

  private Reply signedObject(String name, String token) {
    if (token == null || !name.equals(signedTokens.get(token)) || signedExpiry.get(token) < now()) {
      return new Reply(400, "{\"statusCode\":\"400\",\"error\":\"InvalidJWT\"}");
    }
    return new Reply(200, objects.get(name), name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new LinkedHashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  // ---- OSRM: a route computed from the two points ----

  private static Reply route(String path) throws JSONException {
    String[] points = path.replaceFirst("^/route/v1/driving/", "").split(";");
    if (!path.startsWith("/route/v1/driving/") || points.length != 2) {
      return new Reply(400, "{\"code\":\"InvalidUrl\"}");
    }
    String[] from = points[0].split(",");
    String[] to = points[1].split(",");
    double fromLatitude = Math.toRadians(Double.parseDouble(from[1]));
    double toLatitude = Math.toRadians(Double.parseDouble(to[1]));
    double longitude = Math.toRadians(Double.parseDouble(to[0]) - Double.parseDouble(from[0]));
    double haversine = Math.pow(Math.sin((toLatitude - fromLatitude) / 2), 2)
        + Math.cos(fromLatitude) * Math.cos(toLatitude) * Math.pow(Math.sin(longitude / 2), 2);
    double meters = 2 * 6_371_000 * Math.asin(Math.sqrt(haversine)) * 1.3;
    return new Reply(200, new JSONObject().put("code", "Ok").put("routes", new JSONArray()
        .put(new JSONObject().put("distance", meters).put("duration", meters / (40 / 3.6)))).toString());
  }

  // ---- OpenStreetMap tiles: plain land with the tile's border ----

  private Reply tile(String path) throws IOException {
    String[] parts = path.replaceFirst("^/", "").replaceFirst("\\.png$", "").split("/");
    try {
      int zoom = Integer.parseInt(parts[0]);
      int x = Integer.parseInt(parts[1]);
      int y = Integer.parseInt(parts[2]);
      if (parts.length != 3 || zoom < 0 || zoom > 19 || x < 0 || y < 0 || x >= 1 << zoom || y >= 1 << zoom) {
        throw new NumberFormatException();
      }
    } catch (RuntimeException outOfRange) {
      return new Reply(404, "{\"message\":\"no such tile\"}");
    }
    if (tile == null) {
      BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
      Graphics2D canvas = image.createGraphics();
      canvas.setColor(new Color(0xf2efe9));
      canvas.fillRect(0, 0, 256, 256);
      canvas.setColor(new Color(0xb8b2a7));
      canvas.drawRect(0, 0, 255, 255);
      canvas.dispose();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      tile = png.toByteArray();
    }
    return new Reply(200, tile, "image/png");
  }
}
