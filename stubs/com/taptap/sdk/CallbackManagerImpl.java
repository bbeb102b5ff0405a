// Stand-in for the TapTap login SDK (com.taptap.sdk.CallbackManagerImpl), reached by reflection from the forum:
// routes a login result (request code LOGIN_REQUEST_CODE, extra "token" holding the token JSON) to the
// registered TapTapLoginCallback and makes the token current; other results are not its own.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

public class CallbackManagerImpl {

    static final int LOGIN_REQUEST_CODE = 0xface;

    private TapTapLoginCallback loginCallback;

    public CallbackManagerImpl() {
    }

    void registerLoginCallback(TapTapLoginCallback callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        TapTapLoginCallback callback = loginCallback;
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        try {
            AccessToken token = new AccessToken(data.getStringExtra("token"));
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(token);
            }
        } catch (JSONException | NullPointerException e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
        return true;
    }
}
