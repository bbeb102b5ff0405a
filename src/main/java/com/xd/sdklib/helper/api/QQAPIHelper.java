/*
 * Keeps a lazily created singleton that holds the Tencent QQ API handle and a login listener,
 * which turns a QQ authorization into an XD login request. init must run before getQqApi returns a
 * non-null handle, and getLoginListener hands the listener to whoever drives the QQ SDK.
 * BaseUiListener drops null or empty responses before calling doComplete. The concrete listener
 * reads access_token and openid and passes them to XDLoginService.getQQUser. On error or cancel it
 * clears XDPlatform.isIn3rdActivity and dismisses the progress bar.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    private static QQAPIHelper instance;

    /**
     * Creates the shared instance on first use, so every static method reads and writes the same
     * qqApi and loginListener.
     */
    private static QQAPIHelper getInstance() {
        if (instance == null) {
            instance = new QQAPIHelper();
        }
        return instance;
    }

    private Tencent qqApi;

    public QQAPIHelper() {

    }

    public static Tencent getQqApi() {
        return getInstance().qqApi;
    }

    public static void init(Context context, String appID) {
        // Each call replaces the stored handle, so the last appID passed wins.
        getInstance().qqApi = Tencent.createInstance(appID,
                context);
    }

    public static boolean isQQClientAvailable(Context context) {
        return true;
    }

    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }

    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // Skips the XD login only when the user is already logged in and is not a guest. A
            // logged-out user, or a logged-in guest, proceeds, which lets a guest upgrade through
            // QQ.
            if (!(XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester())) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "QQ");
                String accessToken = null;
                String uid = null;
                try {
                    // A missing access_token or openid throws JSONException, which is caught
                    // below, so getQQUser is never called and no progress-bar or isIn3rdActivity
                    // cleanup runs on this path.
                    accessToken = (String) values.get("access_token");
                    uid = (String) values.get("openid");
                    new XDLoginService().getQQUser(
                            XDPlatform.getLis(),
                            XDPlatform.getAppid(), accessToken, uid, "app");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            super.onError(uiError);
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            // Shows the failure toast on the platform's stored context, not the caller's.
            Toast.makeText(XDPlatform._context, "授权失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            super.onCancel();
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    };

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A null response, or a JSON object with no keys, is logged and dropped, so doComplete
            // only ever sees a non-empty object.
            if (null == response) {
                Log.d("返回为空", "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Log.d("返回为空", "登录失败");
                return;
            }
            Log.d("登录成功", response.toString());
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("取消", "onCancel: ");

        }

        @Override
        public void onWarning(int i) {

        }
    }
}
