package com.renrerix.miscobros;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in account's Supabase session, kept as JSON in private preferences. */
final class SessionStore {
  private static final String KEY = "session";
  private final SharedPreferences prefs;

  SessionStore(Context context) {
    prefs = context.getSharedPreferences("supabase_session", Context.MODE_PRIVATE);
  }

  boolean hasSession() {
    return prefs.contains(KEY);
  }

  /** The saved session, or null when there is none or it can't be read. */
  JSONObject read() {
    String value = prefs.getString(KEY, null);
    try {
      return value == null ? null : new JSONObject(value);
    } catch (JSONException unreadable) {
      return null;
    }
  }

  /**
   * Written synchronously. A failed write throws, and not an IOException, so callers tell it
   * apart from a connection failure.
   */
  void save(JSONObject session) {
    if (!prefs.edit().putString(KEY, session.toString()).commit()) {
      throw new IllegalStateException("No se pudo guardar la sesión.");
    }
  }

  void clear() {
    prefs.edit().remove(KEY).commit();
  }
}
