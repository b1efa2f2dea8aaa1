package com.cocos.analytics.util;

import android.util.Log;

/**
 * Debug and info lines are logged only while debug is enabled; warnings and errors always are.
 */
public final class Logger {
    private static final String TAG = "CocosAnalytics";
    private static volatile boolean debug = false;

    private Logger() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void info(String message) {
        if (debug) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
