// Stand-in for the TapTap login SDK (com.taptap.sdk.AccessToken): a MAC token, read from and written to JSON;
// the stand-in's logins make new ones for the device's account (kid one per app and device), the last one is current.
package com.taptap.sdk;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public class AccessToken {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static AccessToken currentAccessToken;

    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    private AccessToken() {
    }

    public AccessToken(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        kid = object.getString("kid");
        access_token = object.getString("access_token");
        mac_key = object.getString("mac_key");
        token_type = object.optString("token_type", "mac");
        mac_algorithm = object.optString("mac_algorithm", "hmac-sha-1");
    }

    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("kid", kid);
            object.put("access_token", access_token);
            object.put("token_type", token_type);
            object.put("mac_key", mac_key);
            object.put("mac_algorithm", mac_algorithm);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    static synchronized void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    /** A fresh token for the device's account, whose kid is derived from the app and the device. */
    static AccessToken create(Context context) {
        AccessToken token = new AccessToken();
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        token.kid = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + device).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        token.access_token = random(20);
        token.token_type = "mac";
        token.mac_key = random(20);
        token.mac_algorithm = "hmac-sha-1";
        return token;
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
