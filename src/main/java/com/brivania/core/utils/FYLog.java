/*
 * Log messages go through FYStringUtils.clearNull and are written to android.util.Log under the
 * tag FYLog.
 */
package com.brivania.core.utils;

import android.util.Log;

/**
 * 框架日志
 */
public class FYLog {

    private static final String TAG = "FYLog";

    public static void d(String msg) {
        Log.d(TAG, FYStringUtils.clearNull(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, FYStringUtils.clearNull(msg));
    }
}
