/*
 * Receives the raw response body, or a status code (-1 for non-server errors) and a message.
 */
package com.xd.sdklib.helper.http;

public interface AsyncHttpResponseHandler {
    void onSuccess(String response);

    void onFail(int code, String response);

}
