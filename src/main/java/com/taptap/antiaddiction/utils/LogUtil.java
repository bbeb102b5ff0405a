package com.taptap.antiaddiction.utils;

import android.util.Log;

import com.taptap.antiaddiction.core.AntiAddictionKit;

/**
 * Debug logs are written only while AntiAddictionKit is in debug mode; errors always.
 */
public class LogUtil {
  private static final String TAG = "AntiAddiction";

  public static void logd(String msg) {
    logd(TAG, msg);
  }

  public static void logd(String tag, String msg) {
    if (AntiAddictionKit.isDebug()) {
      Log.d(tag, msg);
    }
  }

  public static void loge(String msg) {
    // Written even when debug mode is off.
    Log.e(TAG, msg);
  }
}
