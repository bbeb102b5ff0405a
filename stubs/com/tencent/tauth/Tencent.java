// Stand-in for the QQ login SDK (com.tencent.tauth.Tencent), a plain sign-in stand-in: login answers the
// registered listener on the main looper with an openid (one per app id and device) and an access token it makes.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Tencent {

    private static final long EXPIRES_IN_SECONDS = 7776000L;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** Signs the device's QQ user in to this app; the answer reaches the listener, as the QQ app's would. */
    public int login(Activity activity, String scope, final IUiListener listener, boolean qrcode) {
        // Activity and qrcode are unused here; the real SDK opens QQ's sign-in from the activity
        // and answers after onActivityResultData.
        final JSONObject values = new JSONObject();
        try {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String openid = UUID.nameUUIDFromBytes((appId + "/" + device).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").toUpperCase();
            values.put("ret", 0);
            values.put("openid", openid);
            values.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            values.put("pay_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            values.put("expires_in", EXPIRES_IN_SECONDS);
            values.put("scope", scope);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
        return 0;
    }

    /** The stand-in answers logins directly, so no activity result of its own is ever pending. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
