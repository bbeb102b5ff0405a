/*
 * A Volley string request whose callback gets a success flag, the decoded body and a map of
 * request and response details. It decodes bytes with the charset named in the response headers.
 * The GET constructor sends no form parameters; the POST constructor sends the given map. When
 * Volley parses a response or a network error, setupHttpInfo fills the shared mHttpInfo map. The
 * later deliverResponse or deliverError call hands that same map to the listener.
 */
package com.brivania.core.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FYStringRequest extends Request<String> {
    private Map<String, String> mParams;
    private FYStringResponse mResponse;
    private Map<String, String> mHeaders;
    /**
     * Holds "request_info" and "response_info" entries, rebuilt on each parse and passed to every
     * callback.
     */
    private Map mHttpInfo;

    public FYStringRequest(String url, FYStringResponse listener) {
        super(Method.GET, url, null);
        mResponse = listener;
        mHttpInfo = new HashMap();
    }

    public FYStringRequest(String url, Map<String, String> params, FYStringResponse listener) {
        super(Method.POST, url, null);
        mParams = params;
        mResponse = listener;
        mHttpInfo = new HashMap();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (mParams != null && !mParams.isEmpty()) {
            for (String k : mParams.keySet()) {
                // Null values become empty strings, so the encoded form body carries an empty
                // value instead of a null; this edits the caller's map in place.
                if (mParams.get(k) == null)
                    mParams.put(k, "");
            }
            return mParams;
        } else {
            return super.getParams();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null or empty map set through setMHeaders means Volley's default headers are sent.
        if (mHeaders != null && !mHeaders.isEmpty()) {
            return mHeaders;
        } else {
            return super.getHeaders();
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (mResponse != null) {
            mResponse.onResponse(true, response, mHttpInfo);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mResponse == null) {
            return;
        }

        if (error == null) {
            mResponse.onResponse(false, null, mHttpInfo);
            return;
        }

        // An HTTP error that carries a body is reported with isSuccess true and that body, so a
        // 404 page arrives like a 200. Callers tell them apart through status_code in httpInfo.
        // Only errors with no response, such as a failed connection, give false and a null body.
        if (error.networkResponse != null) {
            String str;
            try {
                // The charset comes from the Content-Type header; if decoding throws, the platform
                // default charset is used.
                str = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
            } catch (Exception e) {
                str = new String(error.networkResponse.data);
            }
            mResponse.onResponse(true, str, mHttpInfo);
        } else {
            mResponse.onResponse(false, null, mHttpInfo);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (Exception e) {
            parsed = new String(response.data);
        }
        setupHttpInfo(response);
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // networkResponse is null when no response arrived; setupHttpInfo then records an empty
        // response_info.
        setupHttpInfo(volleyError.networkResponse);
        return super.parseNetworkError(volleyError);
    }

    private void setupHttpInfo(NetworkResponse networkResponse) {
        Map requestInfo = new HashMap<>();
        requestInfo.put("url", getUrl());

        // getBody() may fail or return null; fall back to an empty body
        String body = "";
        try {
            // For GET the params stay null, so getBody returns null and the String constructor
            // throws; the catch leaves the body as "".
            body = new String(getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestInfo.put("http_body", body);

        // Only the two constructors set a method, GET or POST, so the default branch of
        // getMethodStr maps any other value to "GET".
        requestInfo.put("http_method", getMethodStr(getMethod()));
        Map<String, String> headers = null;
        try {
            headers = getHeaders();
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestInfo.put("headers", headers);
        mHttpInfo.put("request_info", requestInfo);

        if (networkResponse == null) {
            mHttpInfo.put("response_info", Collections.emptyMap());
            return;
        }
        Map responseInfo = new HashMap();
        responseInfo.put("headers", networkResponse.headers);
        responseInfo.put("status_code", networkResponse.statusCode);
        mHttpInfo.put("response_info", responseInfo);
    }

    /**
     * Must be called before the request is sent, since getHeaders reads this field when the
     * request is performed.
     */
    public void setMHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    private String getMethodStr(int method){
        String methodStr=null;
        switch (method){
            case Method.GET:
                methodStr="GET";
                break;
            case Method.POST:
                methodStr="POST";
                break;
            default:
                methodStr="GET";
        }
        return methodStr;
    }

    /**
     * isSuccess is true whenever a body was received, including HTTP error bodies.
     */
    public static interface FYStringResponse {
        void onResponse(boolean isSuccess, String response, Map httpInfo);
    }
}
