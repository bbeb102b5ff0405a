/*
 * Opens a TapTap user's moment page for a given XD user id. openUserMoment first resolves the XD
 * id to a TapTap id through a server GET. It then parses the caller's JSON config into a
 * TapTapMomentSdk.Config and opens the page either through the "TapMoment" ISC service or directly
 * through TapTapMomentSdk, depending on the type the server returns. initSdk enables the moment
 * module. Failures at every stage are only logged and nothing is reported back to the caller.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.util.Log;

import com.tds.TdsInitializer;
import com.tds.common.isc.IscServiceManager;
import com.tds.moment.TapTapMomentSdk;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class TapMomentHelper {

    /**
     * %1$s receives the XD user id and %2$s the platform app id, filled in by String.format.
     */
    private static final String CONVERT_XDID_URL = "https://api-sdk.example/v2/user/getTapIdByUserId?user_id=%1$s&client_id=%2$s";

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAIL = -1;

    public static void initSdk(Activity activity) {
        // 启用动态模块
        TdsInitializer.enableMoment(activity);
    }

    /**
     * 根据小刀ID打开用户动态
     *
     * @param momentConfig Moment的一些配置，json结构，含orientation字段
     * @param xdId 小刀ID
     */
    public static void openUserMoment(String momentConfig, String xdId) {
        Log.d("moment", "openUserMoment by sdk config = " + momentConfig +" xdId = "+xdId);
        getTapIdByXDId(xdId, new OnResultListener() {
            @Override
            public void onResult(int code, String message) {
                if (code == STATUS_SUCCESS) {
                    try {
                        JSONObject serverTapId = new JSONObject(message);
                        String tapId = serverTapId.getString("id");
                        // type defaults to 1 when absent. Type 1 opens through the ISC "TapMoment"
                        // service and any other value calls TapTapMomentSdk directly.
                        int type = serverTapId.optInt("type", 1);
                        // Becomes null when the config lacks an integer orientation, and that null
                        // is passed on as is to whichever open path runs.
                        TapTapMomentSdk.Config config = parseConfig(momentConfig);
                        if (type == 1) {
                            IscServiceManager.service("TapMoment").method("openTapMoment").call(config, tapId);
                        } else {
                            TapTapMomentSdk.openUserMoment(config, tapId);
                        }
                    } catch (Exception e) {
                        Log.e("moment", "openUserMoment fail reason : "+e.getMessage());
                    }
                } else {
                    Log.e("moment", "openUserMoment fail reason :  get tapId fail "+(message == null ? "" : message));
                }
            }
        });
    }

    private static void getTapIdByXDId(String xdId, final OnResultListener callback) {
        // A null or whitespace-only id fails with "invalid xdId" before any network request.
        if (xdId == null || xdId.trim().length() == 0) {
            if (callback != null) {
                callback.onResult(STATUS_FAIL, "invalid xdId");
            }
            return;
        }
        String url = String.format(CONVERT_XDID_URL, xdId, XDPlatform.getAppid());
        XDHTTPService.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                String errorMessage = null;
                try {
                    // Status 1 is success, and the whole response object is passed as the message,
                    // so openUserMoment reads "id" and "type" from its top level. For example,
                    // {"status":1,"id":"a","type":2} opens directly through TapTapMomentSdk.
                    int status = response.getInt("status");
                    if (status != 1) {
                        // Any other status reports the server's msg. If status or msg is missing,
                        // the JSONException message is reported instead.
                        errorMessage = response.getString("msg");
                    } else {
                        if (callback != null) {
                            callback.onResult(STATUS_SUCCESS, response.toString());
                        }
                        return;
                    }
                } catch (JSONException e) {
                    errorMessage = e.getMessage();
                }
                if (callback != null) {
                    callback.onResult(STATUS_FAIL, errorMessage);
                }
            }

            @Override
            public void onFail(int code, String errorResponse) {
                if (callback != null) {
                    callback.onResult(STATUS_FAIL, errorResponse);
                }
            }

            @Override
            public void onFail(int code, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onResult(STATUS_FAIL, errorResponse.toString());
                }
            }
        });
    }


    /**
     * Expects an object like {"orientation": 1}. Invalid JSON or a missing or non-integer
     * orientation logs the error and returns null.
     */
    private static TapTapMomentSdk.Config parseConfig(String config) {
        try {
            JSONObject object = new JSONObject(config);
            int orientation = object.getInt("orientation");
            TapTapMomentSdk.Config result = new TapTapMomentSdk.Config();
            result.setOrientation(orientation);
            return result;
        } catch (Exception e) {
            Log.e("Moment", "parse moment config fail error = "+e.getMessage());
        }
        return null;
    }


}
