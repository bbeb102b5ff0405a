// Stand-in for the TapTap login SDK (com.taptap.sdk.TapLoginHelper), a plain sign-in stand-in: the profile of
// the account behind the current token (one account per process), and logout.
package com.taptap.sdk;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.net.Api;

import java.util.UUID;

public class TapLoginHelper {

    private static final String OPEN_ID = UUID.randomUUID().toString().replace("-", "");

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    public static void fetchProfileForCurrentAccessToken(final Api.ApiCallback<Profile> callback) {
        final Profile profile = currentProfile();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    callback.onError(new IllegalStateException("no access token, login first"));
                } else {
                    callback.onSuccess(profile);
                }
            }
        });
    }

    /** The profile of the account behind the current token; null when no one is signed in. */
    static Profile currentProfile() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return null;
        }
        return new Profile(OPEN_ID, "u" + OPEN_ID, "TapTap player " + OPEN_ID.substring(0, 6), "");
    }

    public static void logout() {
        AccessToken.setCurrentAccessToken(null);
    }
}
