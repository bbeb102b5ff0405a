package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.capcha.CaptchaDialog;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account client of the SDK: XD account (password, two-step code, captcha, register), guest,
 * TapTap, WeChat, QQ and Apple logins on the endpoints SpecialGameUtil names, the user profile by
 * token, guest and TapTap binding, and the auto-login URL for the SDK's web pages.
 * <p>
 * A server login stores the user (XDUser, XDStoreToken), loads the profile, closes the login
 * screens, then runs the real-name step (XDCore.getNeedLoginShiming) and the bind-mobile step
 * (XDCore.getNeedBindMobile), and finally starts the anti-addiction authentication, whose result
 * 500 the SDK turns into code 2; with anti-addiction off code 2 is posted here. While a guest binds
 * (XDPlatform.isBinding), the new account is bound to the guest instead and code 24 is posted.
 */
public class XDLoginService {
    /**
     * LOGIN_URL and REGISTER_URL are posted as they stand. The other paths go through
     * XDHTTPService.getOauth2 first.
     */
    private static final String LOGIN_URL = "/users/login";
    private static final String REGISTER_URL = "/users/registerService";
    private static final String BIND_TAPTAP_URL = "/user/bind_taptap";
    private static final String AUTO_LOGIN_URL = "/user/auto_login_url";
    private static final String WEB_SESSION_URL = "/user/web_session";
    // The site of the web login pages (VeryCD, the emulator's QQ and WeChat QR pages).
    private static final String WEB_SITE = "https://www.game-portal.example";

    /**
     * logout clears this value. fetchAutoLoginUrl fills it only while a user is logged in.
     */
    public static String AUTOLOGINURL = "";
    private static String GAMENAME = "";
    // The last password login, sent again with a captcha or a two-step code.
    private static String lastUsername = "";
    private static String lastPassword = "";

    /**
     * Bound to the main looper, so answers arriving on another thread are posted to the main
     * thread (see onMain).
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public XDLoginService() {
    }

    public void getWXUser(OnResultListener lis, String appid, String code, String state) {
        JSONObject params = new JSONObject();
        put(params, "client_id", appid);
        put(params, "code", code);
        put(params, "state", state);
        authorize(lis, SpecialGameUtil.getWXLoginUrl(), params);
    }

    public void getQQUser(OnResultListener lis, String appid, String accessToken, String openId, String source) {
        JSONObject params = new JSONObject();
        put(params, "client_id", appid);
        put(params, "access_token", accessToken);
        put(params, "openid", openId);
        put(params, "source", source);
        authorize(lis, SpecialGameUtil.getQQLoginUrl(), params);
    }

    /**
     * The web page hands over (code, id_token, "", source), see XDWebView's Apple callback.
     */
    public void getAppleUser(OnResultListener lis, String appid, String code, String idToken, String name, String source) {
        JSONObject params = new JSONObject();
        put(params, "client_id", appid);
        put(params, "code", code);
        put(params, "id_token", idToken);
        put(params, "name", name);
        put(params, "source", source);
        authorize(lis, SpecialGameUtil.getAppleLoginUrl(), params);
    }

    public void getTapTapUser(OnResultListener lis, String appid, String mac_key, String kid, String token_type,
                              String access_token, String mac_algorithm, String source) {
        authorize(lis, SpecialGameUtil.getTapTapLoginUrl(),
                tapParams(appid, mac_key, kid, token_type, access_token, mac_algorithm, source));
    }

    /**
     * A logged-in guest is upgraded to the TapTap account (code 24); any other user gets the
     * TapTap account bound (code 103). The listener hears 0 with the server's answer, or -1.
     */
    public void bindTapTap(final OnResultListener listener, String appid, String mac_key, String kid, String token_type,
                           String access_token, String mac_algorithm) {
        final XDUser user = XDUser.getUser();
        if (user != null && user.isGuester()) {
            // The guest token is taken before the TapTap login replaces the session, because the
            // bind sends it as temp_uid.
            final String guestToken = user.getToken();
            post(SpecialGameUtil.getTapTapLoginUrl(),
                    tapParams(appid, mac_key, kid, token_type, access_token, mac_algorithm, "app"),
                    new Answer() {
                        @Override
                        void done(JSONObject response) {
                            // Code 24 goes to the SDK listener. The caller's listener gets 0 or -1
                            // from bindGuest.
                            bindGuest(XDPlatform.getLis(), guestToken, response, listener);
                        }

                        @Override
                        void failed(String error) {
                            if (listener != null) listener.onResult(-1, error);
                        }
                    });
            return;
        }
        // A non-guest reuses the TapTap fields with source "app".
        JSONObject params = tapParams(appid, mac_key, kid, token_type, access_token, mac_algorithm, "app");
        put(params, "access_token", user == null ? "" : user.getToken());
        // access_token now holds the XD token, so the TapTap token travels again as
        // tap_access_token.
        put(params, "tap_access_token", access_token);
        post(XDHTTPService.getOauth2(BIND_TAPTAP_URL, 2), params, new Answer() {
            @Override
            void done(JSONObject response) {
                XDUser.setTapTapId(response.optString("taptap_id"));
                XDUser.setTapTapName(response.optString("taptap_nickname"));
                if (listener != null) listener.onResult(0, response.toString());
                // The caller hears 0 before the SDK listener hears 103.
                XDPlatform.getLis().onResult(103, response.toString());
            }

            @Override
            void failed(String error) {
                if (listener != null) listener.onResult(-1, error);
            }
        });
    }

    /**
     * Creates a guest account, keeps its id on the device (GuestId) and logs in with it.
     */
    public void getGuestUser(final OnResultListener lis, final String appid) {
        JSONObject params = new JSONObject();
        put(params, "client_id", appid);
        post(SpecialGameUtil.getCreateGuestUrl(), params, new Answer() {
            @Override
            void done(JSONObject response) {
                // The uuid is kept on the device before the login, so the guest can return.
                // getUserByToken drops it again if the profile fails.
                String uuid = response.optString("uuid");
                new GuestId(XDPlatform._context, appid).setGuestId(uuid);
                getUserByToken(lis, uuid);
            }

            @Override
            void failed(String error) {
                fail(lis, 6, error);
            }
        });
    }

    public void getUser(OnResultListener lis, String appid, String appkey) {
        getUser(lis, appid, appkey, false);
    }

    /**
     * Reached when no token is stored (or while binding), e.g. when a web login page ends: the
     * account server is asked for the user of the web session, with the cookies the WebView holds
     * for the pages' site. A known session logs in as its user; without one an auto login ends in
     * code 6, any other login opens the login screen. A change of user drops the current one first.
     */
    public void getUser(final OnResultListener lis, String appid, String appkey, boolean isChangeUser) {
        // The current user is dropped before the request, so nobody stays logged in even when the
        // lookup fails.
        if (isChangeUser) {
            XDUser.logout();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", appid);
        Map<String, String> headers = new HashMap<String, String>();
        // If the WebView holds no cookie for the site, String.valueOf makes the header the text
        // "null".
        headers.put("Cookie", String.valueOf(CookieManager.getInstance().getCookie(WEB_SITE)));
        XDHTTPService.initialize_client().get(XDHTTPService.getOauth2(WEB_SESSION_URL, 1), headers, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            tokenReceived(lis, new JSONObject(response));
                        } catch (JSONException e) {
                            // An answer that is not JSON takes the failure path.
                            onFail(-1, response);
                        }
                    }

                    @Override
                    public void onFail(int code, String response) {
                        if (XDPlatform.isAutoLogin) {
                            lis.onResult(6, "没有保存的登录信息");
                            return;
                        }
                        XDPlatform.getInstance().openLogin(lis);
                    }
                });
    }

    /**
     * Logs in with a guest id, or with the stored token when guestId is "".
     */
    public void getUserByToken(final OnResultListener lis, final String guestId) {
        // A null or empty guestId leaves the stored user as it is and logs in with its token.
        if (guestId != null && guestId.length() > 0) {
            JSONObject guest = new JSONObject();
            put(guest, "uuid", guestId);
            XDUser.setUser(guest);
        }
        loadProfile(new Answer() {
            @Override
            void done(JSONObject profile) {
                loggedIn(lis, profile);
            }

            @Override
            void failed(String error) {
                if (guestId != null && guestId.length() > 0) {
                    // Only a guest id that failed is forgotten. A failed login with the stored
                    // token keeps the guest id on the device.
                    new GuestId(XDPlatform._context, XDPlatform.getAppid()).cleanGuestId();
                }
                fail(lis, 6, error);
            }
        });
    }

    /**
     * Reloads the current user's profile (token null: the stored one). The listener, if any,
     * hears 0 with the profile or -1 with the error. A player whose login has completed, or whom
     * the anti-addiction kit had already authenticated (with the old real-name state), is
     * authenticated again.
     */
    public void getUserInfo(final OnResultListener listener, String token) {
        // A given token replaces the stored one before loadProfile reads it.
        if (token != null && token.length() > 0) {
            new XDStoreToken(XDPlatform._context).setToken(token);
        }
        final AntiUserInfo anti = AntiAddictionKit.getCurrentUser();
        final boolean inPlay = XDUser.hasLoginSuccess() && XDPlatform.getInstance().isEnableAntiAddiction();
        loadProfile(new Answer() {
            @Override
            void done(JSONObject profile) {
                // && binds tighter than ||, so inPlay alone is enough. Otherwise the kit's user
                // must match the token of the reloaded profile.
                if (inPlay || anti != null && anti.userId.equals(XDUser.getUser().getAntiAnddictionToken())) {
                    // This runs on the SDK listener. With anti-addiction off, reached through the
                    // kit-user match, it posts code 2 there.
                    antiAddictionStep(XDPlatform.getLis());
                }
                if (listener != null) listener.onResult(0, profile.toString());
            }

            @Override
            void failed(String error) {
                if (listener != null) listener.onResult(-1, error);
            }
        });
    }

    /**
     * Answers 2 when the user has a real name and a phone, otherwise opens the real-name dialog
     * with that strictness, which answers 2 ("" or "REALNAME_SUBMIT_SUCCESS") or 5
     * "REALNAME_CANCEL".
     */
    public void checkCurrentUserRealName(OnResultListener listener, int mode) {
        XDUser user = XDUser.getUser();
        // Without a user, the listener hears 6 and no dialog opens.
        if (user == null) {
            listener.onResult(6, "not login");
            return;
        }
        JSONObject state = new JSONObject();
        put(state, "authoriz_state", user.getAuthoriz_state());
        // A missing phone is sent as "", so the key is always present.
        put(state, "phone", user.getPhone() == null ? "" : user.getPhone());
        SpecialGameUtil.checkRealName(ActivityManager.getInstance().currentActivity(), state, listener, mode);
    }

    public static void logout(XDNotification.Logout logout) {
        // Drops the credentials kept for captcha and two-step retries before done runs.
        AUTOLOGINURL = "";
        lastUsername = "";
        lastPassword = "";
        logout.done();
    }

    public static void loginWithUsername(String username, String password) {
        lastUsername = username;
        lastPassword = password;
        passwordLogin(new JSONObject(), null);
    }

    public static void loginWithCode(String code, JsonHttpResponseHandler handler) {
        JSONObject params = new JSONObject();
        put(params, "code", code);
        passwordLogin(params, handler);
    }

    public static void loginWithCaptcha(String captcha) {
        JSONObject params = new JSONObject();
        put(params, "captcha", captcha);
        passwordLogin(params, null);
    }

    /**
     * Registers with a phone checked by an SMS code; areaCode is the country-code field.
     */
    public static void register(String username, String password, String areaCode, String mobile, String smsCode) {
        JSONObject params = new JSONObject();
        put(params, "username", username);
        put(params, "password", password);
        // areaCode must not be null. Every "+" is removed: "+86" is sent as "86".
        put(params, "area_code", areaCode.replace("+", ""));
        put(params, "mobile", mobile);
        put(params, "code", smsCode);
        register(params);
    }

    public static void register(String username, String password, String confirm) {
        JSONObject params = new JSONObject();
        put(params, "username", username);
        put(params, "password", password);
        put(params, "password_confirmation", confirm);
        register(params);
    }

    private static void register(JSONObject params) {
        // Added here, so both register forms send client_id.
        put(params, "client_id", XDPlatform.getAppid());
        final OnResultListener lis = XDPlatform.getLis();
        post(REGISTER_URL, params, new Answer() {
            @Override
            void done(JSONObject response) {
                // An answer with "error" is only shown and logs nobody in.
                if (response.has("error")) {
                    XDView.alert(response.optString("error"));
                } else {
                    tokenReceived(lis, response);
                }
            }

            @Override
            void failed(String error) {
                XDView.alert(error);
            }
        });
    }

    /**
     * The web page URL that logs the current user in first, then shows url; url stays last and
     * unencoded so that callers may append paths to the result. An auto-login URL stays as it is.
     */
    public static String getAutoLoginUrlWithRedirect(String url) {
        // url must not be null. A url that already starts with the auto-login URL comes back
        // unchanged, so wrapping twice is harmless.
        if (AUTOLOGINURL == null || AUTOLOGINURL.length() == 0 || url.startsWith(AUTOLOGINURL)) {
            return url;
        }
        return AUTOLOGINURL + "&redirect=" + url;
    }

    public static void fetchAutoLoginUrl() {
        fetchAutoLoginUrl(null);
    }

    /**
     * Fetches the auto-login URL of the current user; onDone runs afterwards either way.
     */
    public static void fetchAutoLoginUrl(final Runnable onDone) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", new XDUser().getToken());
        XDHTTPService.get(XDHTTPService.getOauth2(AUTO_LOGIN_URL, 1), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (XDUser.hasLoggedin()) { // else the player logged out meanwhile
                    AUTOLOGINURL = response.optString("url");
                }
                // onDone runs after AUTOLOGINURL is set, so redirects built there use the new URL.
                // On failure the previous value stays.
                if (onDone != null) onDone.run();
            }

            @Override
            public void onFail(int code, String errorResponse) {
                if (onDone != null) onDone.run();
            }

            @Override
            public void onFail(int code, JSONObject errorResponse) {
                if (onDone != null) onDone.run();
            }
        });
    }

    /**
     * Pays an order on the Alipay QR page (XDPlatform.gotoAlipayQRcode), logged in through the auto-login URL.
     */
    public static void fetchAutoLoginUrlandPay(final String orderId) {
        fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                // Runs whether or not the URL was fetched.
                XDPlatform.getInstance().gotoAlipayQRcode(orderId);
            }
        });
    }

    /**
     * The game's name in the customer-service pages is the app config's kf_app.
     */
    public static void fetchGameName() {
        XDHTTPService.get(XDCore.OAUTHHOST_V3 + "/sdk/appid_info?client_id=" + XDPlatform.getAppid(), null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A failed fetch leaves GAMENAME unchanged.
                        GAMENAME = response.optString("kf_app");
                    }

                    @Override
                    public void onFail(int code, String errorResponse) {
                    }

                    @Override
                    public void onFail(int code, JSONObject errorResponse) {
                    }
                });
    }

    public static String getGAMENAME() {
        return GAMENAME;
    }

    /**
     * The answer holds a token, or "error" with needCaptcha (the captcha dialog opens) or
     * needTwoauth with uid and phone (the SMS code page opens); any other error is shown. The
     * handler of a two-step code sees the answer first.
     */
    private static void passwordLogin(JSONObject params, final JsonHttpResponseHandler handler) {
        // The username and password always come from the last loginWithUsername, so code and
        // captcha logins only work after one. After logout they are empty.
        put(params, "username", lastUsername);
        put(params, "password", lastPassword);
        put(params, "client_id", XDPlatform.getAppid());
        final OnResultListener lis = XDPlatform.getLis();
        // Every answer path closes the progress bar before anything else runs.
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post(LOGIN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                XDPlatform.dismissProgressBar();
                // The two-step handler sees every answer first, including error answers.
                if (handler != null) handler.onSuccess(response);
                Context context = ActivityManager.getInstance().currentActivity();
                // needCaptcha is tested before needTwoauth, so an answer with both opens the
                // captcha.
                if (!response.has("error")) {
                    tokenReceived(lis, response);
                } else if (response.optBoolean("needCaptcha")) {
                    CaptchaDialog.getInstance(context).show();
                } else if (response.optBoolean("needTwoauth")) {
                    XDViewActivity.showTwoAuth(context, response.optString("uid"), response.optString("phone"),
                            lastUsername, lastPassword);
                } else {
                    XDView.alert(response.optString("error"));
                }
            }

            @Override
            public void onFail(int code, String errorResponse) {
                XDPlatform.dismissProgressBar();
                if (handler != null) handler.onFail(code, errorResponse);
                XDView.alert("网络连接失败，请稍后再试");
            }

            @Override
            public void onFail(int code, JSONObject errorResponse) {
                XDPlatform.dismissProgressBar();
                if (handler != null) handler.onFail(code, errorResponse);
                XDView.alert(errorText(errorResponse));
            }

            @Override
            public void onFinish() {
                if (handler != null) handler.onFinish();
            }
        });
    }

    /**
     * During a guest bind, a failure reports 27 and keeps the guest logged in. Otherwise fail logs
     * out and reports 6.
     */
    private void authorize(final OnResultListener lis, String url, JSONObject params) {
        post(url, params, new Answer() {
            @Override
            void done(JSONObject response) {
                tokenReceived(lis, response);
            }

            @Override
            void failed(String error) {
                if (XDPlatform.isBinding) {
                    lis.onResult(27, error);
                } else {
                    fail(lis, 6, error);
                }
            }
        });
    }

    /**
     * A login answer with a token: a binding guest is upgraded to that account, anyone else is
     * logged in with it.
     */
    private static void tokenReceived(final OnResultListener lis, JSONObject response) {
        XDUser current = XDUser.getUser();
        // Only a logged-in guest is bound. While binding, any other user is replaced as in a
        // normal login.
        if (XDPlatform.isBinding && XDUser.hasLoggedin() && current.isGuester()) {
            bindGuest(lis, current.getToken(), response, null);
            return;
        }
        // loadProfile reads the stored token, so the user from the answer is set first.
        XDUser.setUser(response);
        loadProfile(new Answer() {
            @Override
            void done(JSONObject profile) {
                loggedIn(lis, profile);
            }

            @Override
            void failed(String error) {
                fail(lis, 6, error);
            }
        });
    }

    /**
     * Binds the guest to the account of the login answer; the session goes on as that account.
     */
    private static void bindGuest(final OnResultListener lis, String guestToken, JSONObject account,
                                  final OnResultListener listener) {
        JSONObject params = new JSONObject();
        put(params, "client_id", XDPlatform.getAppid());
        // The guest token goes as temp_uid, and the new account's token as access_token.
        put(params, "temp_uid", guestToken);
        put(params, "access_token", account.optString("access_token"));
        post(SpecialGameUtil.getGuestBindUrl(), params, new Answer() {
            @Override
            void done(JSONObject response) {
                // The device's guest id is dropped as soon as the bind succeeds, before the
                // profile loads.
                new GuestId(XDPlatform._context, XDPlatform.getAppid()).cleanGuestId();
                XDUser.setUser(response);
                loadProfile(new Answer() {
                    @Override
                    void done(JSONObject profile) {
                        // isBinding is cleared only when both the bind and the profile succeed.
                        // After code 27 it stays set.
                        XDPlatform.isBinding = false;
                        closeLoginScreens();
                        if (listener != null) listener.onResult(0, profile.toString());
                        // The caller, if any, hears 0 before the SDK listener hears 24.
                        lis.onResult(24, "");
                    }

                    @Override
                    void failed(String error) {
                        if (listener != null) listener.onResult(-1, error);
                        // Unlike fail, this neither logs out nor closes the screens.
                        lis.onResult(27, error);
                    }
                });
            }

            @Override
            void failed(String error) {
                if (listener != null) listener.onResult(-1, error);
                lis.onResult(27, error);
            }
        });
    }

    /**
     * The profile of the stored token goes into XDUser.
     */
    private static void loadProfile(final Answer answer) {
        // The token is read when the request starts. A token stored afterwards is not used by this
        // request.
        String token = new XDStoreToken(XDPlatform._context).getToken();
        XDHTTPService.get(SpecialGameUtil.getUserInfoUrl() + token, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                // done always runs on the main thread. failed, below, runs on the HTTP callback
                // thread.
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        XDUser.setUserByToken(response);
                        answer.done(response);
                    }
                });
            }

            @Override
            public void onFail(int code, String errorResponse) {
                answer.failed("网络连接失败，请稍后再试");
            }

            @Override
            public void onFail(int code, JSONObject errorResponse) {
                answer.failed(errorText(errorResponse));
            }
        });
    }

    /**
     * After a server login: close the login screens, fetch the player's auto-login URL for the web
     * pages, then real name, bind mobile, anti-addiction.
     */
    private static void loggedIn(final OnResultListener lis, final JSONObject profile) {
        // The login screens close before the real-name and bind-mobile dialogs, which open on
        // whatever activity is current then.
        closeLoginScreens();
        // This fetch is not awaited. Web pages opened before it returns get the plain URL from
        // getAutoLoginUrlWithRedirect.
        fetchAutoLoginUrl();
        // 0 skips the real-name step. Any other value is passed on as the dialog's strictness.
        if (XDCore.getNeedLoginShiming() == 0) {
            bindMobileStep(lis, profile);
            return;
        }
        SpecialGameUtil.checkRealName(ActivityManager.getInstance().currentActivity(), profile, new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                if (code == 2) {
                    bindMobileStep(lis, profile);
                } else {
                    // 5 (cancel) is kept and any other answer but 2 becomes 6. Both log out.
                    fail(lis, code == 5 ? 5 : 6, msg);
                }
            }
        }, XDCore.getNeedLoginShiming());
    }

    private static void bindMobileStep(final OnResultListener lis, JSONObject profile) {
        String phone = XDUser.getUser().getPhone();
        // Only a value of 1 asks for a phone, and only when the user has none.
        if (XDCore.getNeedBindMobile() != 1 || (phone != null && phone.length() > 0)) {
            antiAddictionStep(lis);
            return;
        }
        BindMobileDialog.BindMobile(ActivityManager.getInstance().currentActivity(), profile, new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                // On 28, the profile reload and anti-addiction start together. The reload is not
                // awaited.
                if (code == 28) {
                    new XDLoginService().getUserInfo(null, null);
                    antiAddictionStep(lis);
                } else {
                    fail(lis, code == 5 ? 5 : 6, msg);
                }
            }
        });
    }

    private static void antiAddictionStep(OnResultListener lis) {
        XDUser user = XDUser.getUser();
        // With anti-addiction on, lis hears nothing here.
        if (XDPlatform.getInstance().isEnableAntiAddiction()) {
            AntiAddictionKit.authenticate(user.getAntiAnddictionToken(), user.getGame(), XDPlatform.getAppid());
        } else {
            lis.onResult(2, "");
        }
    }

    /**
     * A login that cannot go on: the screens close and nobody stays logged in.
     */
    private static void fail(OnResultListener lis, int code, String msg) {
        // The listener hears the code only after the screens are closed and nobody is logged in.
        XDPlatform.dismissProgressBar();
        closeLoginScreens();
        XDUser.logout();
        lis.onResult(code, msg);
    }

    private static void closeLoginScreens() {
        XDViewCore.close();
        ActivityManager.getInstance().finishActivity(XDStartView.class);
    }

    private static JSONObject tapParams(String appid, String mac_key, String kid, String token_type,
                                        String access_token, String mac_algorithm, String source) {
        JSONObject params = new JSONObject();
        put(params, "client_id", appid);
        put(params, "mac_key", mac_key);
        put(params, "kid", kid);
        put(params, "token_type", token_type);
        put(params, "access_token", access_token);
        put(params, "mac_algorithm", mac_algorithm);
        put(params, "source", source);
        return params;
    }

    /**
     * A POST with the progress bar; the answer runs on the main thread.
     */
    private static void post(String url, JSONObject params, final Answer answer) {
        // The progress bar is closed on every answer, before the answer runs.
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                XDPlatform.dismissProgressBar();
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        answer.done(response);
                    }
                });
            }

            @Override
            public void onFail(int code, String errorResponse) {
                // A failure with a text body is reported with a fixed network message.
                failed("网络连接失败，请稍后再试");
            }

            @Override
            public void onFail(int code, JSONObject errorResponse) {
                failed(errorText(errorResponse));
            }

            private void failed(final String error) {
                XDPlatform.dismissProgressBar();
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        answer.failed(error);
                    }
                });
            }
        });
    }

    private static void onMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so the answer keeps its order. Otherwise
        // it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static String errorText(JSONObject error) {
        // error_description takes precedence over error, and with neither a fixed text is used.
        // For example, {"error":"x"} gives "x".
        return error.optString("error_description", error.optString("error", "请求失败"));
    }

    /**
     * If put fails, the failure is logged, the key is left out and the request still goes.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * done always runs on the main thread. failed does so only for post(), not for loadProfile.
     */
    private abstract static class Answer {
        abstract void done(JSONObject response);

        abstract void failed(String error);
    }
}
