package com.taptap.antiaddiction.core;

import android.app.Activity;

import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;

/**
 * What the game (and the XD SDK) calls: init with a callback and the platform's UI, then authenticate the
 * player, report the game's lifecycle and pays. The work is done by AntiAddictionCore.
 */
public class AntiAddictionKit {
  /** Counts play time for every account type, adults too. */
  public static boolean useAutoCall = false;
  public static AntiAddictionPlatformInter antiAddictionPlatformInter;
  private static boolean debug = false;

  // The kit's server is reached on the XD SDK host (the XD code calls its /v3 API there).
  private static final String BASE_URL = "https://api-sdk.xd.com/";

  public interface AntiAddictionCallback {
    void onAntiAddictionResult(int code, String msg);
  }

  public static boolean isDebug() {
    return debug;
  }

  public static void setDebug(boolean isDebug) {
    debug = isDebug;
  }

  /**
   * @param autoCall       counts play time for adults too (see useAutoCall)
   * @param uploadAllData  keeps the count (and its uploads) running for adult accounts
   */
  public static void init(Activity activity, AntiAddictionCallback callback, boolean autoCall, boolean uploadAllData,
                          AntiAddictionPlatformInter platformInter) {
    // Both are set before core init runs.
    useAutoCall = autoCall;
    antiAddictionPlatformInter = platformInter;
    AntiAddictionCore.init(activity, BASE_URL, callback);
    // Applied only after core init.
    AntiAddictionSettings.getInstance().setUploadAllData(uploadAllData);
  }

  /** Authenticates a player after the game's own login; the entry decision arrives through the callback. */
  public static void authenticate(String tapTapUserId, String game, String clientId) {
    AntiAddictionCore.authenticate(tapTapUserId, game, clientId);
  }

  public static void onResume() {
    AntiAddictionCore.onResume();
  }

  public static void onStop() {
    AntiAddictionCore.onStop();
  }

  public static void gameStarted() {
    // The flag is set before onResume, so the count resumes with the game marked as started.
    AntiAddictionCore.isGameStarted = true;
    AntiAddictionCore.onResume();
  }

  public static void gameStoped() {
    // The flag is cleared before onStop.
    AntiAddictionCore.isGameStarted = false;
    AntiAddictionCore.onStop();
  }

  public static void logout() {
    AntiAddictionCore.logout();
  }

  public static void checkPayLimit(int payId) {
    AntiAddictionCore.checkPayLimit(payId);
  }

  public static void paySuccess(int payResult) {
    AntiAddictionCore.paySuccess(payResult);
  }

  public static AntiUserInfo getCurrentUser() {
    return AntiAddictionCore.getCurrentUser();
  }

  public static String getSdkVersion() {
    return AntiAddictionCore.getSdkVersion();
  }
}
