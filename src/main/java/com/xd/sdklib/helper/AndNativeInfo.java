/*
 * Collects device and app identifiers into a JSON object: package name, a build serial, the OS
 * version, the Android ID, and an IMEI obtained by reflection from an optional helper class.
 * Returns null only for a null context, and values that cannot be read fall back to "" or
 * "unknown".
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android 基本信息
 */

public class AndNativeInfo {
    public static JSONObject getAndNativeInfo(Context context) {
        if (context == null) {
            return null;
        }

        // app 包名
        String appPackageName = "";
        appPackageName = context.getPackageName();

        String build_serial = "";
        try {
            // Above API 24 it reads Build.SERIAL directly; on 24 and below it reads the
            // ro.serialno system property through the hidden SystemProperties.get. Any failure
            // leaves build_serial as "".
            if (Build.VERSION.SDK_INT > 24) {
                build_serial = Build.SERIAL;
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                build_serial = (String) (get.invoke(c, "ro.serialno"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String os_version = Build.VERSION.RELEASE;
        // A blank release, or one over 256 characters, becomes "unknown"; otherwise a release such
        // as "11" becomes "Android 11".
        if (os_version == null || os_version.length() == 0 || os_version.length() > 256) {
            os_version = "unknown";
        } else {
            os_version = "Android " + os_version;
        }

        String ANID = null;
        ANID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An Android ID that is empty or longer than 64 characters is discarded and ends up as ""
        // in the JSON.
        if (ANID != null && (ANID.length() == 0 || ANID.length() > 64)) {
            ANID = null;
        }
        String imeiStr="";
        try {
            // The helper is looked up by name; if it is absent or fails, imeiStr stays "".
            Class<?> imeiUtilClz = Class.forName("com.tapdb.util.deprecated.IMEI");
            Method method = imeiUtilClz.getMethod("getIMEI", Context.class);
            imeiStr = (String) method.invoke(null, context);

        } catch (Exception ee) {
            Log.e("TapDB", " getIMEI error = " + ee);
            ee.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IMEI",imeiStr==null?"":imeiStr);
            jsonObject.put("ANID", ANID == null ? "" : ANID);
            jsonObject.put("build_serial", build_serial);
            jsonObject.put("os_version", os_version);
            jsonObject.put("app_package", appPackageName);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonObject;
    }
}
