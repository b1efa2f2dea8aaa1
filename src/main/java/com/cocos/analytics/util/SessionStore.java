/*
 * Wraps one private SharedPreferences file, and both puts commit synchronously. Missing keys read
 * as 0 for longs and null for strings, which the callers treat as never paused and no session yet.
 */
package com.cocos.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session state kept in the app's SharedPreferences.
 */
public final class SessionStore {
    private static final String PREFS_NAME = "cocos_analytics_session";
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
