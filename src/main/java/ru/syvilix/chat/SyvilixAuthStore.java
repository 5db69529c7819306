/*
 * Persists the session cookie and the API and app base URLs in a private preferences file reached
 * through the application context. save writes all three in one apply, removing the cookie when it
 * is null or empty but leaving a stored base untouched when the new one is blank. clear drops only
 * the cookie, and readers fall back to built-in defaults when nothing is stored.
 */
package ru.syvilix.chat;

import android.content.Context;
import android.content.SharedPreferences;

final class SyvilixAuthStore {
    private static final String PREFS = "syvilix_auth";
    private static final String KEY_COOKIE = "session_cookie";
    private static final String KEY_API = "api_base";
    private static final String KEY_APP = "app_base";
    private static final String DEFAULT_API = "https://messenger.example/chat/api";
    private static final String DEFAULT_APP = "https://messenger.example/chat";

    private SyvilixAuthStore() {
    }

    static void save(Context context, String cookie, String apiBase, String appBase) {
        SharedPreferences.Editor ed = prefs(context).edit();
        if (cookie != null && !cookie.isEmpty()) {
            ed.putString(KEY_COOKIE, cookie);
        } else {
            ed.remove(KEY_COOKIE);
        }
        if (apiBase != null && !apiBase.trim().isEmpty()) {
            ed.putString(KEY_API, apiBase.trim().replaceAll("/+$", ""));
        }
        if (appBase != null && !appBase.trim().isEmpty()) {
            ed.putString(KEY_APP, appBase.trim().replaceAll("/+$", ""));
        }
        ed.apply();
    }

    static void clear(Context context) {
        prefs(context).edit().remove(KEY_COOKIE).apply();
    }

    static String cookie(Context context) {
        return prefs(context).getString(KEY_COOKIE, null);
    }

    static String apiBase(Context context) {
        String v = prefs(context).getString(KEY_API, null);
        if (v == null || v.isEmpty()) return DEFAULT_API;
        // Stripped again on read, so every returned base lacks a trailing slash.
        return v.replaceAll("/+$", "");
    }

    static String appBase(Context context) {
        String v = prefs(context).getString(KEY_APP, null);
        if (v == null || v.isEmpty()) return DEFAULT_APP;
        return v.replaceAll("/+$", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
