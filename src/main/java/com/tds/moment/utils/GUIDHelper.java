/*
 * Enum singleton holding one random id. init reads it from private preferences and, on first run,
 * creates and stores it, so it survives restarts until the app's data is cleared. getUID returns
 * null until init has run.
 */
package com.tds.moment.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id made once (a random UUID) and kept in the app's preferences.
 */
public enum GUIDHelper {
    INSTANCE;

    private static final String PREFS_NAME = "tds_moment_guid";
    private static final String KEY_UID = "uid";

    private String uid;

    public synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UID, uid).apply();
        }
    }

    public String getUID() {
        return uid;
    }
}
