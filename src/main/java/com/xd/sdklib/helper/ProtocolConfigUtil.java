/*
 * Compares protocol version numbers, supplied as a JSON object of names to integers, with the
 * versions last accepted in the protocol_config preferences, and records the new versions once the
 * user agrees. The first getInstance call fixes the activity and JSON for the process. The
 * expected order is checkProtocolState, then updateProtocolVersions after agreement; updating
 * first would make the check report nothing outdated.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProtocolConfigUtil {
    /**
     * Weak, so the singleton does not keep the activity alive. Once the activity is collected,
     * every method returns early with null, -1 or nothing.
     */
    private WeakReference<Activity> activity;
    private static final String PROTOCOL_CONFIG_NAME = "protocol_config";
    private static volatile ProtocolConfigUtil instance = null;
    private JSONObject versionList;
    private boolean isFirstCheck = true;

    private ProtocolConfigUtil(Activity activity, JSONObject jsonObject) {
        this.activity = new WeakReference<>(activity);
        this.versionList = jsonObject;
    }

    /**
     * Double-checked locking on the volatile field creates one instance, and the arguments of
     * later calls are discarded even if they differ.
     */
    public static ProtocolConfigUtil getInstance(Activity context, JSONObject jsonObject) {
        if (instance == null) {
            synchronized (ProtocolConfigUtil.class) {
                if (instance == null) {
                    instance = new ProtocolConfigUtil(context, jsonObject);
                }
            }
        }
        return instance;
    }

    public String checkProtocolState() {
        if (activity == null || activity.get() == null
                || versionList == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        Iterator<String> iterator = versionList.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int oldVersion = getProtocolVersion(key);
            // A missing stored version reads as -1. With JSON {"a":3,"b":2}, stored a=2 and no
            // stored b, both keys are outdated and the result joins them with "_", such as "a_b".
            // With stored a=3 and b=2 it is "".
            int newVersion = versionList.optInt(key, -1);
            // Any stored version, outdated or not, clears isFirstCheck, and nothing sets the flag
            // back to true for this instance.
            if (oldVersion != -1) {
                isFirstCheck = false;
            }
            if (oldVersion < newVersion) {
                list.add(key);
            }
        }
        int length = list.size();
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<length; i++) {
            if (i == 0) {
                sb.append(list.get(i));
            } else {
                sb.append("_");
                sb.append(list.get(i));
            }
        }
        // Returns "" when nothing is outdated, and null only when the activity or JSON is missing.
        return sb.toString();
    }
    /**
     * 是否为第一次检测（本地尚无已保存的协议版本号）
     */
    public boolean isFirstCheck() {
        return isFirstCheck;
    }

    /**
     * 点击同意后话调用 更新协议版本号
     */
    public void updateProtocolVersions() {
        if (activity == null || activity.get() == null
                || versionList == null) {
            return;
        }
        Iterator<String> iterator = versionList.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Values that are not numbers are stored as -1, optInt's default.
            int newVersion = versionList.optInt(key, -1);
            setProtocolVersion(key, newVersion);
        }

    }

    public void setProtocolVersion(String key, int version) {
        if (activity == null || activity.get() == null) {
            return;
        }
        SharedPreferences.Editor mEditor = activity.get().getSharedPreferences(
                PROTOCOL_CONFIG_NAME, Context.MODE_PRIVATE)
                .edit();
        mEditor.putInt(key, version);
        mEditor.apply();
    }

    private int getProtocolVersion(String key) {
        if (activity == null || activity.get() == null) {
            return -1;
        }
        SharedPreferences sharedPreferences = activity.get().getSharedPreferences(
                PROTOCOL_CONFIG_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, -1);
    }


}
