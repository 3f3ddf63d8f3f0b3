package com.dralatec.traceback;

import android.util.Log;

/**
 * Logging of the SDK: debug lines only in debug mode, errors always.
 */
public final class LogUtils {

    /**
     * Whether debug lines are written.
     */
    public static boolean logDebug = false;

    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    /**
     * A debug line followed by the data it is about.
     */
    public static void LogDebug(String tag, String message, Object data) {
        if (logDebug) {
            Log.d(tag, message + " " + data);
        }
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Errors meant for the app's developer.
     */
    public static void ExtLogError(String tag, String message) {
        Log.e(tag, message);
    }
}
