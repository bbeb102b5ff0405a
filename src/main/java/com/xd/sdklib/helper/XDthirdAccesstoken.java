package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A third-party (QQ or TapTap) login token kept in the app's preferences, as a JSON object with
 * "type", the token fields of that login and "expires_at" (ms), so that a later start can log in
 * with it again (check()).
 */
public class XDthirdAccesstoken {
    private static final String PREFS_NAME = "XDthirdAccesstoken";
    private static final String KEY_TOKEN = "token";
    private SharedPreferences preferences;

    public XDthirdAccesstoken(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONObject getToken() {
        try {
            // With no stored token, or text that is not a JSON object, this returns null.
            return new JSONObject(preferences.getString(KEY_TOKEN, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True while a stored token has not expired.
     */
    public boolean isTokenValidate() {
        JSONObject token = getToken();
        // optLong gives 0 when expires_at is missing, so such a token counts as expired.
        return token != null && token.optLong("expires_at") > System.currentTimeMillis();
    }

    /**
     * Logs in again with the stored token; the result reaches the platform listener.
     */
    public void check() {
        JSONObject token = getToken();
        if (token == null) {
            // Nothing stored: no login starts and the listener hears nothing.
            return;
        }
        XDLoginService loginService = new XDLoginService();
        // Expiry is not checked here; a type other than "qq" or "taptap" starts no login.
        if ("qq".equals(token.optString("type"))) {
            // Missing fields are passed on as empty strings, optString's default.
            loginService.getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(),
                    token.optString("access_token"), token.optString("openid"), "app");
        } else if ("taptap".equals(token.optString("type"))) {
            loginService.getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), token.optString("mac_key"),
                    token.optString("kid"), token.optString("token_type"), token.optString("access_token"),
                    token.optString("mac_algorithm"), "app");
        }
    }

    public void cleanToken() {
        preferences.edit().remove(KEY_TOKEN).commit();
    }
}
