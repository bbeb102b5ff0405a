package com.taptap.forum;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taptap.forum.forum.JavaScriptBridgeWebView;
import com.taptap.forum.proxy.AccessTokenProxyImpl;
import com.taptap.forum.proxy.CallbackManagerProxyImpl;
import com.taptap.forum.proxy.IAccessTokenProxy;
import com.taptap.forum.proxy.ICallbackManagerProxy;
import com.taptap.forum.proxy.ILoginManagerProxy;
import com.taptap.forum.proxy.ITapTapLoginCallbackProxy;
import com.taptap.forum.proxy.LoginManagerProxyImpl;
import com.taptap.forum.utils.ForumConstants;
import com.taptap.forum.utils.ReflectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The forum's way to the TapTap login SDK, reached by reflection through the proxy classes so the forum runs
 * without it (init then answers false and every call throws). Pages get the OAuth info of the current access
 * token ({"kid","access_token","mac_key"}), or {"err":..} when there is none or a login fails.
 */
public class LoginManagerProxy {

    private static final String LOGIN_PERMISSION = "public_profile";

    private static LoginManagerProxy instance;

    private ILoginManagerProxy mLoginManagerProxy;
    private ICallbackManagerProxy mCallbackManagerProxy;

    public static synchronized LoginManagerProxy getInstance() {
        if (instance == null) {
            instance = new LoginManagerProxy();
        }
        return instance;
    }

    /**
     * True when the TapTap login SDK is present.
     */
    public boolean init() {
        // Once init has succeeded, later calls answer true without probing again.
        if (mLoginManagerProxy != null) {
            return true;
        }
        try {
            // Throws when the SDK class is absent; this throw is the probe.
            Class.forName(ForumConstants.TapTapSDKPkgName);
            mCallbackManagerProxy = new CallbackManagerProxyImpl();
            mLoginManagerProxy = new LoginManagerProxyImpl();
            return true;
        } catch (Exception e) {
            // Both proxies stay null, so getOauthInfo, logOut and onActivityResult may only be
            // used after init has answered true.
            mCallbackManagerProxy = null;
            return false;
        }
    }

    public void getOauthInfoSilent(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) throws JSONException {
        IAccessTokenProxy accessToken = currentAccessToken();
        // Never starts a login; without a token the page gets {"err":"not logged in"}.
        callback.onResult(accessToken != null ? oauthInfo(accessToken) : error("not logged in"));
    }

    /**
     * Answers at once when logged in; otherwise logs in from the fragment and answers when the login does.
     */
    public void getOauthInfo(Object data, final JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback, Fragment fragment) throws JSONException {
        IAccessTokenProxy accessToken = currentAccessToken();
        if (accessToken != null) {
            callback.onResult(oauthInfo(accessToken));
            return;
        }
        // The callback is registered before the login starts, so the result finds it. The result
        // arrives through onActivityResult, which the host must forward here.
        mLoginManagerProxy.registerCallback(mCallbackManagerProxy, new ITapTapLoginCallbackProxy() {
            @Override
            public void onSuccess() {
                try {
                    // Reads the token again; if there is still none, the page is answered "not
                    // logged in".
                    getOauthInfoSilent(null, callback);
                } catch (JSONException e) {
                    onError(e);
                }
            }

            @Override
            public void onCancel() {
                callback.onResult(error("login canceled"));
            }

            @Override
            public void onError(Throwable throwable) {
                // A null throwable gives "login failed"; a throwable with no message gives the
                // text "null".
                callback.onResult(error(throwable == null ? "login failed" : String.valueOf(throwable.getMessage())));
            }
        });
        mLoginManagerProxy.loginWithReadPermissions(fragment, LOGIN_PERMISSION);
    }

    public void logOut(JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        mLoginManagerProxy.logOut();
        // An empty object is the acknowledgement the page receives.
        callback.onResult(new JSONObject());
    }

    /**
     * Hands an activity result to the login SDK; one that is not a login result is thrown back to the caller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Callers that route every activity result here must expect IllegalArgumentException for
        // results the SDK does not claim.
        if (!mCallbackManagerProxy.onActivityResult(requestCode, resultCode, data)) {
            throw new IllegalArgumentException("not a login result: " + requestCode);
        }
    }

    private IAccessTokenProxy currentAccessToken() {
        // Throws ReflectException when the token class is missing. A null token means nobody is
        // logged in.
        Object token = ReflectUtils.reflect(ForumConstants.AccessTokenPkgName).method("getCurrentAccessToken").get();
        return token == null ? null : new AccessTokenProxyImpl(token);
    }

    private static JSONObject oauthInfo(IAccessTokenProxy accessToken) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("kid", accessToken.getKid());
        info.put("access_token", accessToken.getAccessToken());
        info.put("mac_key", accessToken.getMacKey());
        return info;
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("err", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }
}
