/*
 * Handles a response parsed as a JSON array or object, with failure variants for a string, object
 * or array body.
 */
package com.xd.sdklib.helper.http;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonArrayHttpResponseHandler {
    void onSuccess(JSONArray response);

    void onSuccess(JSONObject response);

    void onFail(int code, String responseString);

    void onFail(int code, JSONObject errorResponse);

    void onFail(int code, JSONArray errorResponse);
}
