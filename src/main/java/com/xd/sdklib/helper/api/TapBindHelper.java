/*
 * Talks to the XD account server about the TapTap link of the currently logged-in XD user.
 * requestData posts the user's access token and guest flag to an endpoint and maps the HTTP
 * outcome to GET_SUCCESS or GET_FAIL. getUserInfo and getTapToken build on it, and getTapToken
 * caches the token in TAPTAP_TOKEN and pushes it into TapTapAPIHelper. validateTapToken and
 * bindTapAccount forward mac_key, kid and related fields from the caller's params together with
 * the user's token. All results reach callers through OnResultListener codes.
 */
package com.xd.sdklib.helper.api;

import android.util.Log;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class TapBindHelper {
    private static final String TAG = "TapBindHelper";

    /**
     * Result codes handed to OnResultListener callers. Server success maps to 0 and any HTTP
     * failure maps to -1, whatever the HTTP code was.
     */
    public static final int GET_SUCCESS = 0;
    public static final int GET_FAIL = -1;
    public static final int GET_CANCEL = -2;

    private static final String GET_USER_INFO = "https://api-sdk.example/v2/user/getShimingInfo";
    private static final String GET_TOKEN_URL = "https://api-sdk.example/v2/user/getTapToken";
    private static final String VALIDATE_TAP_TOKEN = "https://api-sdk.example/v2/user/validate_bind_user";

    private static void requestData(String url, final OnResultListener listener) {
        // A null listener means no request is sent at all, since there would be nowhere to report
        // the result.
        if (listener == null) {
            return;
        }
        XDUser user = XDUser.getUser();
        if (user != null) {
            // is_tmp is sent as the string "1" for a guest and "0" otherwise.
            int isTmp = (user.isGuester()) ? 1 : 0;
            String token = user.getToken();
            JSONObject obj = new JSONObject();
            try {
                obj.put("access_token", token);
                obj.put("is_tmp", "" + isTmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            XDHTTPService.post(url, obj, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    listener.onResult(GET_SUCCESS, content);
                }

                @Override
                public void onFail(int code, String msg) {
                    listener.onResult(GET_FAIL, msg);
                }
            });
        } else {
            // Without a user the failure is reported synchronously, before this method returns.
            listener.onResult(GET_FAIL, "not login");
        }
    }

    public static void getUserInfo(final OnResultListener listener) {
        // Reshapes the server reply into encrypted_data (defaulting to ""), mobile, and a
        // user_info object built from the locally cached user info.
        requestData(GET_USER_INFO, new OnResultListener() {
            @Override
            public void onResult(int code, String message) {
                if (code == GET_SUCCESS) {
                    JSONObject answer = new JSONObject();
                    try {
                        JSONObject out = new JSONObject(message);
                        answer.put("encrypted_data", out.optString("encrypted_data", ""));
                        answer.put("mobile", out.optString("mobile"));
                        JSONObject user = new JSONObject();
                        try {
                            // Local fields are renamed to snake case one at a time. If
                            // idCardNumber is missing, user_info keeps only mobile, because the
                            // exception stops the later puts and is ignored.
                            JSONObject localUser = new JSONObject(XDUser.getUser().getUserInfo());
                            user.put("mobile", localUser.getString("mobile"));
                            user.put("id_card_number", localUser.getString("idCardNumber"));
                            user.put("full_name", localUser.getString("fullName"));
                        } catch (Exception ignored) {
                        }
                        answer.put("user_info", user);
                        if (listener != null) {
                            listener.onResult(GET_SUCCESS, answer.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onResult(GET_FAIL, "");
                        }
                    }
                } else {
                    if (listener != null) {
                        // Failure codes and messages from requestData pass through unchanged.
                        listener.onResult(code, message);
                    }
                }
            }
        });
    }

    /**
     * Last token fetched from the server, shared across all callers until clearCurrentTapToken
     * resets it to null.
     */
    public static String TAPTAP_TOKEN ;
    public static void clearCurrentTapToken() {
        TAPTAP_TOKEN = null;
        TapTapAPIHelper.INSTANCE.logout();
    }

    public static void getTapToken(boolean cache, final OnResultListener listener) {
        // On a cache hit, the token is re-applied to TapTapAPIHelper and returned without a
        // network call. With cache false, the server is always asked.
        if (cache && TAPTAP_TOKEN != null) {
            TapTapAPIHelper.INSTANCE.setToken(TAPTAP_TOKEN);
            if (listener != null) {
                listener.onResult(GET_SUCCESS, TAPTAP_TOKEN);
            }
            return;
        }
        OnResultListener subListener = new OnResultListener() {
            @Override
            public void onResult(int code, String message) {
                if (code == GET_SUCCESS) {
                    // Only a successful reply overwrites the cache, so a failed refresh leaves the
                    // previous token in place.
                    TAPTAP_TOKEN = message;
                    TapTapAPIHelper.INSTANCE.setToken(message);
                }
                if (listener != null) {
                    listener.onResult(code, message);
                }
            }
        };
        Log.d(TAG, " request token from server===");
        requestData(GET_TOKEN_URL, subListener);
    }

    public static void validateTapToken(JSONObject params, final OnResultListener listener) {
        // Returns silently with no callback when either argument is null.
        if (listener == null || params == null) {
            return;
        }
        XDUser user = XDUser.getUser();
        if (user == null) {
            listener.onResult(GET_FAIL, "not login");
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("access_token", user.getToken());
            // optString yields "" for absent keys, so a params object without mac_key still sends
            // the request with an empty value.
            obj.put("mac_key", params.optString("mac_key"));
            obj.put("kid", params.optString("kid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDHTTPService.post(VALIDATE_TAP_TOKEN, obj, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                listener.onResult(GET_SUCCESS, content);
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onResult(GET_FAIL, msg);
            }
        });
    }

    public static void bindTapAccount(JSONObject params, final OnResultListener listener) {
        if (listener == null || params == null) {
            return;
        }
        XDUser user = XDUser.getUser();
        if (user == null) {
            listener.onResult(GET_FAIL, "not login");
            return;
        }
        XDLoginService loginService = new XDLoginService();
        // The caller's listener is handed straight to XDLoginService, which is left to report the
        // bind result. The last argument is mac_algorithm, taken from params like the other
        // fields.
        loginService.bindTapTap(listener, XDPlatform.getAppid(), params.optString("mac_key"), params.optString("kid"),
                params.optString("token_type"), user.getToken(), params.optString("mac_algorithm"));
    }
}
