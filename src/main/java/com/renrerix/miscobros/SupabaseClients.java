package com.renrerix.miscobros;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Calls on the account's data: PostgREST resources and Storage. The saved session is refreshed
 * when it has expired or the server answers 401, once a call, and the new one is saved.
 */
final class SupabaseClients {
  private final SessionStore store;

  SupabaseClients(SessionStore store) {
    this.store = store;
  }

  /** The rows the server answers; an empty body gives an empty array. */
  JSONArray requestResource(String method, String resource, String query, Object body,
      String prefer) throws IOException, LoginRequired, HttpError, JSONException {
    String text = call(method, "/rest/v1/" + resource + (query == null ? "" : query),
      "application/json", body, prefer).trim();
    return text.isEmpty() ? new JSONArray() : new JSONArray(text);
  }

  /** A POST under /storage/v1/, such as an upload or a signed link. */
  JSONObject rideMapRequest(String path, byte[] bytes, String contentType)
      throws IOException, LoginRequired, HttpError, JSONException {
    return new JSONObject(call("POST", "/storage/v1/" + path, contentType, bytes, null));
  }

  private String call(String method, String path, String contentType, Object body, String prefer)
      throws IOException, LoginRequired, HttpError, JSONException {
    JSONObject session = store.read();
    if (session == null) throw new LoginRequired();
    boolean refreshed = false;
    if (session.optLong("expires_at") <= System.currentTimeMillis() / 1000 + 30) {
      session = refresh(session);
      refreshed = true;
    }
    SupabaseAuth.Response response = SupabaseAuth.send(method, path,
      session.getString("access_token"), contentType, body, prefer);
    if (response.status == 401 && !refreshed) {
      response = SupabaseAuth.send(method, path, refresh(session).getString("access_token"),
        contentType, body, prefer);
    }
    if (response.status >= 300) throw new HttpError(response.status, response.body);
    return response.body;
  }

  /**
   * One refresh at a time for the whole app: a session that another call already replaced is
   * taken as it is, since the old refresh token no longer works.
   */
  private JSONObject refresh(JSONObject used) throws IOException, LoginRequired, JSONException {
    synchronized (SupabaseClients.class) {
      JSONObject saved = store.read();
      if (saved == null) throw new LoginRequired();
      if (!saved.optString("access_token").equals(used.optString("access_token"))) return saved;
      try {
        JSONObject next = SupabaseAuth.refresh(saved.getString("refresh_token"));
        store.save(next);
        return next;
      } catch (SupabaseAuth.Rejected refused) {
        throw new LoginRequired();
      }
    }
  }

  /** No session, or its refresh was refused: the user must sign in again. */
  static final class LoginRequired extends Exception {
    LoginRequired() {
      super("Inicia sesión de nuevo.");
    }
  }

  /** The server answered with an error status; not an IOException, which means offline. */
  static final class HttpError extends Exception {
    final int status;
    /** Storage's answer to an upload whose object already exists. */
    final boolean objectExists;

    HttpError(int status, String body) {
      super(status + " " + body);
      this.status = status;
      boolean duplicate = false;
      try {
        JSONObject error = new JSONObject(body);
        duplicate = "Duplicate".equals(error.optString("error"))
          || "409".equals(error.optString("statusCode"));
      } catch (JSONException notJson) {
        // Not a storage error.
      }
      objectExists = duplicate;
    }
  }
}
