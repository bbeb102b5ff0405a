/*
 * Handles JSON object responses; onFinish is a no-op that subclasses may override to run after a
 * request.
 */
package com.xd.sdklib.helper.http;

import org.json.JSONObject;

public abstract class JsonHttpResponseHandler {
    public void onFinish() {
    }

    public abstract void onSuccess(JSONObject response);

    public abstract void onFail(int code, String errorResponse);

    public abstract void onFail(int code, JSONObject errorResponse);
}
