/*
 * Wraps the TapTap login service as a single enum instance: tokens, profiles and the login flow go
 * through the "TapLogin" ISC service, and profile fetch and logout go through TapLoginHelper.
 * login() subscribes to the service's Observable and routes each outcome to a
 * TapLoginResultCallback as success, cancel or error. TapTapCallback drives the SDK's own login by
 * exchanging the token through XDLoginService and reports through XDPlatform's listener.
 * TapTapBindCallback forwards outcomes to a BindCallback instead. The callbacks share XDPlatform
 * static state: they clear isIn3rdActivity and dismiss the progress bar when they handle an
 * outcome.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.taptap.forum.TapTapSdk;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.net.Api;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.tapdb.sdk.LoginType;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;

public enum TapTapAPIHelper {
    INSTANCE;

    /**
     * Created once in the instance initializer; since the enum has one instance, every caller of
     * getCallback receives this same object.
     */
    private TapLoginHelper.TapLoginResultCallback callback;
    {
        callback = new TapTapCallback();
    }

    public TapLoginHelper.TapLoginResultCallback getCallback() {
        return callback;
    }

    /**
     * Each call builds a new TapTapBindCallback, so every bind keeps its own BindCallback target.
     */
    public TapLoginHelper.TapLoginResultCallback getBindCallback(BindCallback c) {
        return new TapTapBindCallback(c);
    }

    /**
     * Any failure in the lookup, the call or the String cast yields "" instead of an exception.
     */
    public String getToken() {
        try {
            return (String) IscServiceManager.service("TapLogin").method("currentAccessToken").call();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Failures are only printed, so the caller gets no signal that the token was not stored.
     */
    public void setToken(String token) {
        try {
            IscServiceManager.service("TapLogin").method("setCurrentAccessToken").call(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getProfile() {
        try {
            return (String) IscServiceManager.service("TapLogin").method("currentProfile").call();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null listener returns before any fetch. Results are 0 with the profile JSON, -1 with
     * "invalid profile" for a null profile, or -1 with the throwable's message ("" for a null
     * throwable).
     */
    public void getProfile(OnResultListener listener) {
        if (listener == null) return;
        TapLoginHelper.fetchProfileForCurrentAccessToken(new Api.ApiCallback<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                if (profile != null) {
                    listener.onResult(0, profile.toJsonString());
                } else {
                    listener.onResult(-1, "invalid profile");
                }
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onResult(-1, throwable == null ? "" : throwable.getMessage());
            }
        });
    }

    public void logout() {
        TapLoginHelper.logout();
    }



    /**
     * The user ID and the site-derived login type go to TapDB, but the name comes from the static
     * XDUser.getUserName(), not from the user passed in.
     */
    public static void setUser(XDUser user) {
        if (user == null) return;
        TapDBHelper.setUser(user.getID(), getLoginTypeByUser(user.getSite()));
        TapDBHelper.setName(XDUser.getUserName());
    }

    /**
     * Maps a site code string to a TapDB login type. For example, "9" gives TapTap, "" gives
     * Tourist, and an unlisted code such as "5" gives Custom.
     */
    private static LoginType getLoginTypeByUser(String site) {
        LoginType type;
        switch (site) {
            case "8":
                type = LoginType.WeiXin;
                break;
            case "3":
                type = LoginType.QQ;
                break;
            case "9":
                type = LoginType.TapTap;
                break;
            case "10":
                type = LoginType.Apple;
                break;
            case "":
                type = LoginType.Tourist;
                break;
            default:
                type = LoginType.Custom;
                break;
        }
        return type;
    }

    public static void forum(Activity activity, String args) {
        TapTapSdk.openTapTapForum(activity, args);
    }

    private static class TapTapCallback implements TapLoginHelper.TapLoginResultCallback {
        @Override
        public void onLoginSuccess(final AccessToken token) {
            // The method skips the exchange when a non-guest is already logged in, leaving
            // isIn3rdActivity unchanged. A guest session goes on to the exchange.
            if (XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester()) return;
            XDPlatform.isIn3rdActivity = false;
            // Passes the token's MAC fields to XDLoginService.getTapTapUser together with the
            // platform listener and app id, so that call completes the login.
            Log.e("登录成功", "TapTap");
            (new XDLoginService()).getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), token.mac_key, token.kid, token.token_type, token.access_token, token.mac_algorithm, "app");
        }

        @Override
        public void onLoginCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            // The screen is closed and the listener receives 5 only in auto-login-by-Tap mode;
            // otherwise nothing is reported.
            if (XDPlatform.autoLoginByTap) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                XDPlatform.getLis().onResult(5, "");
            }
        }

        @Override
        public void onLoginError(AccountGlobalError error) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            // Same as cancel, but reports 6 to signal a login error.
            if (XDPlatform.autoLoginByTap) {
                ActivityManager.getInstance().finishActivity(XDViewActivity.class);
                XDPlatform.getLis().onResult(6, "");
            }
        }
    }

    /**
     * Reports 0 with the AccessToken on success, -2 on cancel and -1 on error, each with "" as the
     * payload where no token exists.
     */
    private static class TapTapBindCallback implements TapLoginHelper.TapLoginResultCallback {
        BindCallback callback;

        public TapTapBindCallback(BindCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLoginSuccess(AccessToken token) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                callback.onResult(0, token);
            }
        }

        @Override
        public void onLoginCancel() {
            // With no logged-in user, the cancel is ignored completely: the progress bar stays,
            // the flag is not reset and the callback is not called.
            if (!XDUser.hasLoggedin())
                return;
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                callback.onResult(-2,"");
            }
        }

        @Override
        public void onLoginError(AccountGlobalError error) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (callback != null) {
                callback.onResult(-1,"");
            }
        }
    }

    /**
     * obj is the AccessToken when code is 0 and "" otherwise.
     */
    public interface BindCallback {
        public void onResult(int code, Object obj);
    }

    /**
     * A null callback returns before any login starts. The service is asked for the
     * "public_profile" scope under the name "xdsdk".
     */
    public void login(Activity activity, TapLoginHelper.TapLoginResultCallback callback) {
        if (callback == null) return;
        try {
            Observable observable = (Observable)IscServiceManager.service("TapLogin").method("login").call(activity, "xdsdk", new String[]{"public_profile"});
            observable.subscribe(new Action1<Intent>() {
                @Override
                public void call(Intent intent) {
                    // The "token" extra is parsed as JSON into an AccessToken; a parse failure is
                    // reported as a login error with code -1.
                    String token = intent.getStringExtra("token");
                    try {
                        AccessToken result = new AccessToken(token);
                        callback.onLoginSuccess(result);
                    } catch (JSONException e) {
                        callback.onLoginError(new AccountGlobalError(-1, e));
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Only a message exactly equal to "Login cancel" counts as a cancel; a null
                    // message or any other text becomes error -1.
                    if (TextUtils.equals(throwable.getMessage(), "Login cancel")) {
                        callback.onLoginCancel();
                    } else {
                        callback.onLoginError(new AccountGlobalError(-1, throwable));
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures thrown while starting the login, such as the service lookup or the
            // Observable cast, and reports them as error -1.
            callback.onLoginError(new AccountGlobalError(-1, e));
        }
    }

}
