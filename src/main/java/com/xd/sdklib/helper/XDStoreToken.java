package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The XD access token of the last login, kept in the app's preferences so that a later start can
 * log in with it.
 */
public class XDStoreToken {
    private static final String PREFS_NAME = "XDStoreToken";
    private static final String KEY_TOKEN = "token";
    private SharedPreferences preferences;

    public XDStoreToken(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when no token is stored.
     */
    public String getToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        // commit writes synchronously, so the token is stored before setToken returns, blocking
        // the calling thread meanwhile.
        preferences.edit().putString(KEY_TOKEN, token).commit();
    }

    /**
     * After removal getToken returns "" again.
     */
    public void cleanToken() {
        preferences.edit().remove(KEY_TOKEN).commit();
    }
}
