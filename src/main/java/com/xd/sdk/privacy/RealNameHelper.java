/*
 * Posts a user's real name, ID number and access token to the real-name endpoint and reports the
 * outcome through an optional Callback. The response is passed on as-is on success. A failure with
 * no JSON body gives a fixed network-error message, and a JSON failure gives the server's
 * error_description.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdk.Callback;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameHelper {

    public static final String TAG = RealNameHelper.class.getSimpleName();
    private static final String API_REAL_NAME = "https://api-sdk.xd.com/v1/user/user_fcm_set";
     public static void fetch(final String realName, final String realId, String token, boolean isTmp, final Callback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", token);
            // The boolean is sent as the string "1" for true and "0" for false.
            params.put("is_tmp", isTmp ? "1" : "0");
            params.put("realname", realName);
            params.put("realid", realId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback may be null, and every branch checks for that before calling it.
        XDHTTPService.post(API_REAL_NAME, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, XDPlatform.buildMessage(""));
                if (callback != null)
                    callback.onSuccess(response);
            }

            @Override
            public void onFail(int statusCode, String error) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                if (callback != null)
                    callback.onFailure("网络连接失败，请稍后再试！");
            }

            @Override
            public void onFail(int statusCode, JSONObject response) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                // optString returns an empty string when error_description is absent, so the
                // callback then gets "".
                String message = response.optString("error_description");
                if (callback != null)
                    callback.onFailure(message);
            }
        });
    }

}
