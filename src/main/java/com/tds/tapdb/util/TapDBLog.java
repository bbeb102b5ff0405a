/*
 * Writes debug and error lines to the Android log under the tag TapDB, gated by one static flag
 * that starts true and is shared by all callers. Exceptions and throwables are logged by message
 * only, with no stack trace.
 */
package com.tds.tapdb.util;

import android.util.Log;

/**
 * The {@code TapDBLog} use for log output.
 */
public final class TapDBLog {

    private static final String tag = "TapDB";
    private static boolean enabled = true;

    public static void logException(Exception e) {
        if(enabled && e != null) {
            logError(e.getMessage());
        }
    }

    public static void logDebug(String message) {
        if(enabled) {
            Log.d(tag, "debug ----- message: " + message);
        }
    }

    public static void logThrowable(Throwable e) {
        if(enabled) {
            logError(e.getMessage());
        }
    }

    public static void setEnabled(boolean setEnable) {
        enabled = setEnable;
    }

    public static void logError(String message) {
        if(enabled) {
            Log.e(tag, "error ----- message: " + message);
        }
    }
}
