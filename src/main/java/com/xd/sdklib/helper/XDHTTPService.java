/*
 * Wraps one shared AsyncHttpClient with helpers that build full URLs, attach device details to
 * each request and adapt raw string responses to JSON handlers. Relative paths starting with "/"
 * are prefixed with either the www base (get, post, getImage) or an API base (get_, post_,
 * postWithJSON, postAddHeaderWithJSON), depending on the method; other URLs pass through
 * unchanged. Each request method first calls initialize_client, then adds device info to the query
 * map or JSON body, then sends it. For JSON handler callers an inline AsyncHttpResponseHandler
 * receives the string result and routes it through the address* helpers, which parse it and pick
 * the success or failure callback.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.os.Build;

import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;
import com.xd.sdk.Device;
import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonArrayHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDHTTPService {
    /**
     * Base for getAbsoluteUrl; the three API constants below are chosen by getOauth2 according to
     * version.
     */
    private static final String BASE_URL = "https://www.gamesvc.example";
    private static final String Oauth2_URL = "https://api-sdk.gamesvc.example/v1";
    private static final String Oauth2_URL_V2 = "https://api-sdk.gamesvc.example/v2";
    private static final String Oauth2_URL_V3 = "https://api-sdk.gamesvc.example/v3";

    /**
     * Created lazily by initialize_client and then reused by every request method in this class.
     */
    private static AsyncHttpClient client;

    public static AsyncHttpClient initialize_client() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    /**
     * Uses the field directly, so it relies on initialize_client or an earlier request having
     * created the client.
     */
    public static void clearAllCookie() {
        client.clearAllCookie();
    }

    public static boolean isNeedToGF(String url) {
        return url.matches("^(http|https)://api\\.gamesvc\\.example/.*");
    }

    /**
     * Replaces only the "//api-sdk.gamesvc.example" host part; a URL without that substring comes
     * back unchanged.
     */
    public static String changeToGF(String url) {
        return url.replace("//api-sdk.gamesvc.example", "//api-gf.gamesvc.example");
    }

    /**
     * Raw-handler variant: device info is always added, the URL is resolved against the www base,
     * and the handler receives the response string unparsed.
     */
    public static void get(String url, Map<String, String> params,
                           AsyncHttpResponseHandler responseHandler) {
        initialize_client();

        if (params == null) {
            params = new HashMap<String, String>();
        }

        params = addDeviceInfoInParams(params);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * 获取信息时不自动附加设备信息，如SDK版本号
     *
     * @param url
     * @param params
     * @param responseHandler
     */
    public static void getWithoutDeviceInfo(String url,
                                            Map<String, String> params, JsonHttpResponseHandler responseHandler) {
        get(url, params, responseHandler, false);
    }

    /**
     * Defaults needDeviceInfo to true, so only getWithoutDeviceInfo skips the device fields.
     */
    public static void get(String url, Map<String, String> params,
                           final JsonHttpResponseHandler responseHandler) {
        get(url, params, responseHandler, true);
    }

    public static void get(String url, Map<String, String> params,
                            final JsonHttpResponseHandler responseHandler, boolean needDeviceInfo) {
        initialize_client();

        // A null map is replaced so the client always receives a map, even when device info is
        // skipped.
        if (params == null) {
            params = new HashMap<String, String>();
        }

        if (needDeviceInfo) {
            params = addDeviceInfoInParams(params);
        }

        // The inline handler converts the string result: success goes through addressJSONResponse
        // and failure through addressJSONErrorResponse, each ending with onFinish when the handler
        // is non-null.
        client.get(getAbsoluteUrl(url), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    /**
     * Same as the raw-handler get, but relative paths resolve against the v1 API base through
     * getOauth2 instead of the www base.
     */
    public static void get_(String url, Map<String, String> params,
                            AsyncHttpResponseHandler responseHandler) {

        initialize_client();

        if (params == null) {
            params = new HashMap<String, String>();
        }

        params = addDeviceInfoInParams(params);
        client.get(getOauth2(url), params, responseHandler);
    }

    public static void post(String url, JSONObject params,
                            AsyncHttpResponseHandler responseHandler) {
        initialize_client();

        // A null body stays null, since addDeviceInfoInEntity returns null without creating an
        // object.
        params = addDeviceInfoInEntity(params);

        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, JSONObject params,
                            final JsonHttpResponseHandler responseHandler) {
        initialize_client();

        params = addDeviceInfoInEntity(params);

        client.post(getAbsoluteUrl(url), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    /**
     * The post_ overloads resolve relative paths against the v1 API base, unlike post, which uses
     * the www base.
     */
    public static void post_(String url, JSONObject params,
                             final JsonHttpResponseHandler responseHandler) {
        initialize_client();

        params = addDeviceInfoInEntity(params);
        client.post(getOauth2(url), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    /**
     * Array variant: both the success and failure text are parsed as a JSON array first, falling
     * back to a JSON object.
     */
    public static void post_(String url, JSONObject params,
                             final JsonArrayHttpResponseHandler responseHandler) {
        initialize_client();

        params = addDeviceInfoInEntity(params);

        client.post(getOauth2(url), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONArrayResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONArrayErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    /**
     * The version argument selects the API base through getOauth2: 2 gives v2, 3 gives v3, any
     * other value v1.
     */
    public static void postWithJSON(String url, JSONObject params,
                                    AsyncHttpResponseHandler responseHandler, int version) {
        initialize_client();

        params = addDeviceInfoInEntity(params);

        client.postWithJSON(getOauth2(url,version), params, responseHandler);
    }

    public static void postWithJSON(String url, JSONObject params,
                                    final JsonHttpResponseHandler responseHandler, int version) {
        initialize_client();

        params = addDeviceInfoInEntity(params);

        client.postWithJSON(getOauth2(url,version), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    /**
     * Without a version argument the URL is resolved against the v1 API base.
     */
    public static void postWithJSON(String url, JSONObject params,
                                    final JsonHttpResponseHandler responseHandler) {
        initialize_client();

        params = addDeviceInfoInEntity(params);

        client.postWithJSON(getOauth2(url), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    /**
     * Same as the three-argument postWithJSON, except that header is passed on to the client's
     * header-taking postWithJSON overload.
     */
    public static void postAddHeaderWithJSON(String url, JSONObject params,
                                             final JsonHttpResponseHandler responseHandler, String header) {
        initialize_client();

        params = addDeviceInfoInEntity(params);

        client.postWithJSON(getOauth2(url), header, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int errorCode, String response) {
                        addressJSONErrorResponse(responseHandler, errorCode, response);
                    }
                });
    }

    public interface bitmapHandler {
        void onSuccess(Bitmap avatarBitmap);
    }

    /**
     * Loads through TdsImage with the current platform activity as context, resolving relative
     * paths against the www base as get does.
     */
    public static void getImage(String url, ImageTarget target) {
        TdsImage.get(XDPlatform.getActivity())
                .load(getAbsoluteUrl(url))
                .into(target);
    }

    /**
     * Mutates and returns the caller's map, so these keys overwrite any values the caller had put
     * under the same names.
     */
    private static Map<String, String> addDeviceInfoInParams(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        params.put("did", Device.instance().getId());
        params.put("system", ("android" + Integer.toString(Build.VERSION.SDK_INT)));
        params.put("sdk_version", XDCore.getSDKVersion());
        params.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);

        // The extra fields are copied only when native info exists; getString throws on the first
        // missing key, so fields put before it stay and later ones are skipped.
        JSONObject androidInfo = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
        if (androidInfo != null) {
            try {
                params.put("IMEI", androidInfo.getString("IMEI"));
                params.put("ANID", androidInfo.getString("ANID"));
                params.put("build_serial", androidInfo.getString("build_serial"));
                params.put("os_version", androidInfo.getString("os_version"));
                params.put("app_package", androidInfo.getString("app_package"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Writes the same fields as addDeviceInfoInParams into the caller's JSONObject in place; a
     * null body gives null back.
     */
    private static JSONObject addDeviceInfoInEntity(JSONObject params) {
        if (params == null) {
            return null;
        }

        try {
            params.put("did", Device.instance().getId());
            params.put("system", ("android" + Integer.toString(Build.VERSION.SDK_INT)));
            params.put("sdk_version", XDCore.getSDKVersion());
            params.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);

            JSONObject androidInfo = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
            if (androidInfo != null) {
                try {
                    params.put("IMEI", androidInfo.getString("IMEI"));
                    params.put("ANID", androidInfo.getString("ANID"));
                    params.put("build_serial", androidInfo.getString("build_serial"));
                    params.put("os_version", androidInfo.getString("os_version"));
                    params.put("app_package", androidInfo.getString("app_package"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    private static String getOauth2(String url) {
        if (url.startsWith("/")) {
            return Oauth2_URL + url;
        }

        return url;
    }

    public static String getOauth2(String url, int version) {
        if (url.startsWith("/")) {
            if (version == 2) {
                return Oauth2_URL_V2 + url;
            } else if(version == 3) {
                return Oauth2_URL_V3 + url;
            }
            return Oauth2_URL + url;
        }

        return url;
    }


    private static String getAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.startsWith("/")) {
            return BASE_URL + relativeUrl;
        }

        return relativeUrl;
    }

    /**
     * A success body that is not a JSON object is reported as onFail with code -1; onFinish is
     * called after either outcome.
     */
    private static void addressJSONResponse(JsonHttpResponseHandler responseHandler,
                                            String response) {
        if (responseHandler != null) {
            try {
                JSONObject resp = new JSONObject(response);
                responseHandler.onSuccess(resp);
            } catch (JSONException e) {
                responseHandler.onFail(-1, "phrase json fail");
            }
            responseHandler.onFinish();
        }
    }

    /**
     * Keeps the server's error code; the body goes out as a JSONObject when it parses, otherwise
     * as text, with null replaced by "".
     */
    private static void addressJSONErrorResponse(JsonHttpResponseHandler responseHandler,
                                                 int errorCode, String response) {
        if (responseHandler != null) {
            try {
                JSONObject resp = new JSONObject(response);
                responseHandler.onFail(errorCode, resp);
            } catch (JSONException e) {
                responseHandler.onFail(errorCode, response == null ? "" : response);
            }
            responseHandler.onFinish();
        }
    }

    /**
     * Tries a JSON array first, then a JSON object, and reports onFail with code -1 only when both
     * parse attempts fail.
     */
    private static void addressJSONArrayResponse(
            JsonArrayHttpResponseHandler responseHandler, String response) {
        if (responseHandler != null) {
            try {
                JSONArray resp = new JSONArray(response);
                responseHandler.onSuccess(resp);
            } catch (JSONException e) {
                try {
                    JSONObject resp = new JSONObject(response);
                    responseHandler.onSuccess(resp);
                } catch (JSONException je) {
                    responseHandler.onFail(-1, "phrase json fail");
                }
            }
        }
    }

    /**
     * Failures follow the same order, array, then object, then the raw text with null replaced by
     * "", each under the original error code.
     */
    private static void addressJSONArrayErrorResponse(
            JsonArrayHttpResponseHandler responseHandler, int errorCode,
            String response) {
        if (responseHandler != null) {
            try {
                JSONArray resp = new JSONArray(response);
                responseHandler.onFail(errorCode, resp);
            } catch (JSONException e) {
                try {
                    JSONObject resp = new JSONObject(response);
                    responseHandler.onFail(errorCode, resp);
                } catch (JSONException je) {
                    responseHandler.onFail(errorCode, response == null ? "" : response);
                }

            }
        }
    }
}
