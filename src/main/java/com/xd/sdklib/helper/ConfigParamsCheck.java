/*
 * Builds a JSON report of the app's own package data (package, version, activity names, target
 * SDK, a meta-data flag and MD5 signature fingerprints) and posts it to /check/config through
 * XDHTTPService. sendConfig is the only public entry: it calls getManifestInfo, adds the caller's
 * app id, channel, version and flags, then calls sendConfigRequestToServer. Failures while
 * gathering data are printed, and a partly filled object is still sent.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统参数检查
 * Android  manifest.xml 文件信息
 */

public class ConfigParamsCheck {

    /**
     * 获取 Manifest.xml 信息
     * @param context 当前上下文
     * @return 相关数据
     */
    private static JSONObject getManifestInfo(Context context) {
        if(context == null) {
            return null;
        }

        JSONObject objects = new JSONObject();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            // GET_ACTIVITIES fills pkgInfo.activities for the loop below. A NameNotFoundException
            // here skips everything after it and returns an empty object.
            PackageInfo pkgInfo =  pm.getPackageInfo(packageName,
                    PackageManager.GET_CONFIGURATIONS
                            | PackageManager.GET_ACTIVITIES);

            int versionCode = pkgInfo.versionCode;
            String versionName = pkgInfo.versionName;

            objects.put("packageName",packageName);
            objects.put("versionCode",versionCode);
            objects.put("versionName",versionName);

            ActivityInfo[] activities = pkgInfo.activities;
            List<String> activityList = new ArrayList<>();
            for (ActivityInfo activity : activities) {
                activityList.add(activity.name);
            }
            objects.put("activities",activityList);

            // A second lookup with GET_META_DATA supplies the target SDK and the meta-data bundle.
            // usesCleartextTraffic is read from that bundle's meta-data entries, not the manifest
            // attribute, and is added only when a bundle exists.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            int targetSDKVersion = appInfo.targetSdkVersion;
            objects.put("targetSdkVersion",targetSDKVersion);

            Bundle metaData = appInfo.metaData;

            Boolean usesCleartextTraffic = false;
            if(metaData != null) {
                usesCleartextTraffic = metaData.getBoolean("usesCleartextTraffic",false);
                objects.put("usesCleartextTraffic", usesCleartextTraffic);
            }

            List<String> signaturesList = new ArrayList<>();
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo sign = pkgMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = sign.signatures;
            // Each signing certificate becomes a 32-character lowercase hex MD5 digest.
            for(Signature signature : signs){
                byte[] sigBytes = signature.toByteArray();
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    if(digest != null){
                        digest.update(sigBytes);
                        byte[] digiest = digest.digest();
                        StringBuilder sb = new StringBuilder();
                        // OR-ing with 0x100 forces three hex digits and substring(1,3) keeps the
                        // last two, so byte 0x0A becomes "10a" and then "0a", keeping the leading
                        // zero.
                        for(byte a : digiest) {
                            // 每字节两位十六进制
                            sb.append(Integer.toHexString((0x000000FF & a) | 0x100).substring(1, 3));
                        }
                        signaturesList.add(sb.toString());
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            if(signaturesList.size() > 0) {
                // The list is stored through its toString, as a single string like "[ab12…,
                // cd34…]", not a JSON array.
                objects.put("signatures", signaturesList.toString());
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objects;
    }

    public static void sendConfig(Context context, String app_id, String channelName, String version, boolean enableTapDB) {
        JSONObject configParams = getManifestInfo(context);
        if (configParams == null) {
            return;
        }

        try {
            configParams.put("appId", app_id);
            configParams.put("channel", channelName);
            configParams.put("version", version);
            configParams.put("enableTapdb", enableTapDB);
            try {
                // Only checks whether the class can be loaded, and records the result as hasTapDb.
                Class.forName("com.tapdb.sdk.TapDB");
                configParams.put("hasTapDb", true);
            } catch(ClassNotFoundException ignore){
                configParams.put("hasTapDb", false);
            }
            Log.d("configParams",configParams.toString());

            sendConfigRequestToServer(configParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器发送信息
     * @param configParams
     */
    private static void sendConfigRequestToServer(JSONObject configParams) {
        if(configParams == null) {
            return;
        }
        Log.d("config","send config request");
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int statusCode, JSONObject jsonObject) {

            }

            @Override
            public void onFail(int statusCode, String responseString) {

            }
        };
        // Sends the report as JSON to the relative path /check/config through XDHTTPService.
        XDHTTPService.postWithJSON("/check/config",configParams,handler);
    }
}
