// Stand-in for the TapTap login SDK (com.taptap.sdk.LoginManager), a plain sign-in stand-in reached by reflection
// from the forum: a login makes a new token for the device's account and answers, on the main looper, through the
// callback manager and callback registered with registerCallback, as the TapTap app's result would.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class LoginManager {

    private static LoginManager instance;

    private CallbackManagerImpl callbackManager;
    private volatile boolean logining;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManagerImpl callbackManager, TapTapLoginCallback callback) {
        callbackManager.registerLoginCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Fragment fragment, String[] permissions) {
        final CallbackManagerImpl manager = callbackManager;
        final AccessToken token = AccessToken.create(fragment.getActivity());
        logining = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                logining = false;
                if (manager != null) {
                    Intent result = new Intent().putExtra("token", token.toJsonString());
                    manager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK, result);
                }
            }
        });
    }

    public boolean isLogining() {
        return logining;
    }

    public void logout() {
        AccessToken.setCurrentAccessToken(null);
    }
}
