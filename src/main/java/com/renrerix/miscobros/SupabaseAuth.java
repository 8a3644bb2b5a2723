package com.renrerix.miscobros;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Supabase Auth calls: password and refresh grants, phone signup and the phone lookup. */
final class SupabaseAuth {
  private SupabaseAuth() {}

  static boolean configured() {
    return !BuildConfig.SUPABASE_URL.isEmpty() && !BuildConfig.SUPABASE_ANON_KEY.isEmpty();
  }

  static JSONObject signIn(String email, String password)
      throws IOException, Rejected, JSONException {
    return token("password", new JSONObject().put("email", email).put("password", password));
  }

  static JSONObject refresh(String refreshToken) throws IOException, Rejected, JSONException {
    return token("refresh_token", new JSONObject().put("refresh_token", refreshToken));
  }

  static boolean phoneRegistered(String phone) throws IOException, Rejected, JSONException {
    return Boolean.parseBoolean(answer(send("POST", "/rest/v1/rpc/telefono_registrado", null,
      "application/json", new JSONObject().put("telefono", phone), null)).trim());
  }

  /**
   * Without a name, signs in by phone and accepts the session only when its username matches;
   * with a name, signs up a new account.
   */
  static JSONObject passwordSession(String phone, String username, String password, String name)
      throws IOException, Rejected, JSONException {
    if (name == null) {
      JSONObject session = token("password",
        new JSONObject().put("phone", phone).put("password", password));
      JSONObject metadata = session.getJSONObject("user").optJSONObject("user_metadata");
      if (metadata == null || !username.equals(metadata.optString("username"))) {
        throw new Rejected(400, "invalid_credentials");
      }
      return session;
    }
    return new JSONObject(answer(send("POST", "/auth/v1/signup", null, "application/json",
      new JSONObject().put("phone", phone).put("password", password)
        .put("data", new JSONObject().put("username", username).put("nombre", name)), null)));
  }

  private static JSONObject token(String grant, JSONObject body)
      throws IOException, Rejected, JSONException {
    return new JSONObject(answer(send("POST", "/auth/v1/token?grant_type=" + grant, null,
      "application/json", body, null)));
  }

  private static String answer(Response response) throws Rejected {
    if (response.status >= 300) {
      String code = "";
      try {
        JSONObject error = new JSONObject(response.body);
        code = error.optString("error_code", error.optString("error"));
      } catch (JSONException notJson) {
        // The status alone decides.
      }
      throw new Rejected(response.status, code);
    }
    return response.body;
  }

  /** One HTTP call to the Supabase project; the bearer is the anon key when token is null. */
  static Response send(String method, String path, String token, String contentType, Object body,
      String prefer) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(
      BuildConfig.SUPABASE_URL.replaceFirst("/$", "") + path).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(20_000);
      connection.setRequestProperty("apikey", BuildConfig.SUPABASE_ANON_KEY);
      connection.setRequestProperty("Authorization",
        "Bearer " + (token == null ? BuildConfig.SUPABASE_ANON_KEY : token));
      if (prefer != null) connection.setRequestProperty("Prefer", prefer);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body instanceof byte[] ? (byte[]) body
            : body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      byte[] data = stream == null ? new byte[0] : RideMapImage.readBytes(stream, 8 << 20);
      return new Response(status, new String(data, StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
  }

  static final class Response {
    final int status;
    final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /** The server refused the call; not an IOException, so callers tell it from a lost connection. */
  static final class Rejected extends Exception {
    final int status;
    final String code;

    Rejected(int status, String code) {
      super(status + " " + code);
      this.status = status;
      this.code = code;
    }

    boolean invalidCredentials() {
      return status == 401 || (status == 400
        && (code.equals("invalid_grant") || code.equals("invalid_credentials")));
    }

    boolean rateLimited() {
      return status == 429;
    }

    boolean conflict() {
      return status == 409 || status == 422;
    }
  }
}
