package com.voipswitch.util;

import android.util.Log;

/**
 * Stand-in for the outside logging library, which can't be had: writes to android.util.Log
 * with the members that the service calls.
 */
public final class Logger {

    private static final String TAG = "miphone1";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(Throwable throwable) {
        Log.i(TAG, String.valueOf(throwable), throwable);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }
}
