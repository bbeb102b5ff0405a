/*
 * Static helpers for an Android SDK module: resource ids looked up by name in the app's own
 * package, screen size and dp/px conversion, URL-safe Base64 of strings, network state checks,
 * random lowercase strings and translated text lookup. The methods share no state; each reads what
 * it needs from the Context or system services at call time.
 */
package com.tds.moment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tds.common.localize.LocalizeManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

public class Utils {
    /**
     * Null is a no-op and any IOException from close is swallowed, so this can sit in a finally
     * block without replacing an earlier exception.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Resolves a layout id with getIdentifier against the current package; it returns 0 when no
     * resource of that name exists.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * Gives no default type, so a match is found only when the name itself carries its type, such
     * as "id/title"; otherwise the result is 0.
     */
    public static int getViewId(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "", context.getPackageName());
    }

    /**
     * Same lookup as getLayoutId with the drawable type; the string, style and color variants
     * below differ only in type, and each returns 0 for an unknown name.
     */
    public static int getDrawable(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getString(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStyle(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "style", context.getPackageName());
    }

    public static int getColor(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "color", context.getPackageName());
    }


    /**
     * Fills a fresh DisplayMetrics from the default display; the width is in pixels as the display
     * reports it at call time.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for positive input, e.g. 10dp at density
     * 2.75 gives 27.5 + 0.5 = 28.0, so 28px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 28px at density 2.75 gives 10.18 + 0.5, truncated
     * to 10.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * Makes URL-safe Base64 without padding or line breaks by rewriting the DEFAULT output: '+'
     * becomes '-', '/' becomes '_', '=' is dropped and the trailing newline DEFAULT adds is
     * removed. getBytes uses the platform charset; empty input returns early and null throws on
     * length(). The result is also used as a file name when saving images.
     */
    public static String encodeToBase64(String token_raw) {
        if (token_raw.length() == 0) return "";
        return Base64.encodeToString(token_raw.getBytes(), Base64.DEFAULT)
                .replace("+", "-").replace("/", "_").replace("=", "")
                .replace("\n", "");
    }

    /**
     * The URL_SAFE flag accepts the '-' and '_' alphabet that encodeToBase64 produces; the bytes
     * become a String in the platform charset.
     */
    public static String decodeFromBase64(String token_base64) {
        byte[] decoded = Base64.decode(token_base64, Base64.URL_SAFE);
        return new String(decoded);
    }

    /**
     * True only when an active network exists and reports itself available; a missing
     * ConnectivityManager counts as offline.
     */
    public static boolean networkConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * 获取连接的网络类型
     *
     * @return 0: 无网络， 1: 未知， 2: wifi， 其余为移动网络类型
     */
    public static int getNetworkState(Context context) {
        // Checks run in order: no service or no available active network gives 0, a Wi-Fi link
        // that is connected or connecting gives 2, otherwise the telephony type is mapped. Wi-Fi
        // wins even when the active network is mobile, e.g. LTE active while Wi-Fi is still
        // connecting returns 2.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return 0;
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable())
            return 0;

        final NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null) {
            NetworkInfo.State state = mWifi.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                return 2;
            }
        }

        // Types not listed, including any newer than LTE, fall to the default and return 1, the
        // unknown code from the doc above.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 5;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 7;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 9;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 6;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 10;
            default:
                return 1;
        }
    }

    /**
     * nextFloat in [0,1) times 26 truncates to 0..25, so each char is a to z, e.g. 0.5 gives 13,
     * which is 'n'. Size 0 gives an empty string; a negative size throws from the StringBuilder
     * constructor.
     */
    public static String randomStr(int size) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
            sb.append((char) ('a' + (int) (random.nextFloat() * 26)));
        return sb.toString();
    }

    /**
     * Reads the key from the localize store registered under "TdsMoment"; what a missing key
     * yields is decided by that store.
     */
    public static String getTranslatedString(String key) {
        return LocalizeManager.getLocalizeStore("TdsMoment").getStringValue(key);
    }
}
