/*
 * Sends GET and POST requests asynchronously through a TDS API client that is registered with
 * Skynet under "xdsdk". All overloads funnel into sendGetRequest or sendPostRequest. Those methods
 * add common headers through addCommonHead, run the call on the io scheduler and report to an
 * AsyncHttpResponseHandler. Results return on the Android main thread when the request was issued
 * from it. Server errors become (status, body or message) and other errors become (-1, message).
 * The first construction also installs a filtering CookieManager as the process-wide default
 * cookie handler.
 */
package com.xd.sdklib.helper.http;

import android.os.Looper;
import android.text.TextUtils;

import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.exception.ServerException;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The API client is static and registered once under the name "xdsdk", and so is the cookie manager
 * that the first constructor call installs as the process-wide default CookieHandler.
 */
public class AsyncHttpClient {
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
    private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    /**
     * The key under which the TDS client is both registered and looked up again.
     */
    private final String SDK_NAME = "xdsdk";

    /**
     * Static, so every instance shares the client created by the first constructor call.
     */
    private static TdsApiClient tdsApiClient;
    /**
     * Read by getCookieString to build the Cookie header; while it is null, no Cookie header is
     * added.
     */
    private CookieStore cookieStore;
    private static CookieManager cookieManager;


    public void setCookieStore(CookieStore cookieStore) {
    }

    public AsyncHttpClient() {
        if (tdsApiClient == null) {
            Skynet.getInstance().registerTdsClient(SDK_NAME, new TdsApiClient.Builder()
                    .baseUrl("")
                    .tdsClient(new TdsHttp.Client.Builder().build()).build());
            tdsApiClient = Skynet.getInstance().getTdsApiClient(SDK_NAME);
        }

        if (cookieManager == null) {
            CookieManager mgr = new MyCookieManager();
            // This policy accepts a cookie only when the URI contains the given host fragment, and
            // it rejects a null URI. MyCookieManager also filters by its whitelist, so a cookie is
            // stored only when both checks pass.
            mgr.setCookiePolicy(new CookiePolicy() {
                @Override
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    return uri != null && uri.toString().contains("api-sdk.studio.example");
                }
            });
            // java.net.CookieHandler.setDefault replaces the handler for the whole process, so
            // other HttpURLConnection users get the same filtering.
            CookieHandler.setDefault(mgr);
            cookieManager = mgr;
        }
    }

    /**
     * The manager is static, so this clears cookies for every instance, not just this one.
     */
    public void clearAllCookie() {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        get(url, null, responseHandler);
    }

    public void get(String url, Map<String, String> parames, AsyncHttpResponseHandler responseHandler) {
        sendGetRequest(url, null, parames, responseHandler);
    }

    public void get(String url, Map<String, String> headers, Map<String, String> parames, AsyncHttpResponseHandler responseHandler) {
        sendGetRequest(url, headers, parames, responseHandler);
    }

    public void post(String url, AsyncHttpResponseHandler responseHandler) {
        post(url, null, responseHandler);
    }

    public void post(String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        post(url, null, jsonParams, responseHandler);
    }

    /**
     * A null or empty url is dropped silently and the handler is never called. The token is used
     * as the raw Authorization value.
     */
    public void post(String url, String accessToken, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        if (TextUtils.isEmpty(url)) return;
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(accessToken)) {
            headers.put("Authorization", accessToken);
        }
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        sendPostRequest(url, headers, null, jsonParams, responseHandler);
    }

    /**
     * The caller's map is modified in place, first with Content-Type and later with Cookie and
     * Accept-Encoding in addCommonHead.
     */
    public void postAddHeader(String url, Map<String, String> headers, JSONObject params, AsyncHttpResponseHandler responseHandler) {
        if (TextUtils.isEmpty(url)) return;
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        sendPostRequest(url, headers, null, params, responseHandler);
    }

    /**
     * Unlike post, this sets no Content-Type and does not reject an empty url.
     */
    public void postWithJSON(String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        sendPostRequest(url, null, null, jsonParams, responseHandler);
    }

    public void postWithJSON(String url, String accessToken, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        Map<String, String> headers = new HashMap<>();
        // The header is set even when accessToken is null or empty, because HashMap accepts null
        // values.
        headers.put("Authorization", accessToken);
        sendPostRequest(url, headers, null, jsonParams, responseHandler);
    }

    public void postAddHeaderWithJSON(String url, Map<String, String> headers, JSONObject params, AsyncHttpResponseHandler responseHandler) {
        sendPostRequest(url, headers, null, params, responseHandler);

    }

    /**
     * A null handler returns without sending anything, so fire-and-forget requests need a handler.
     */
    protected void sendGetRequest(String url, Map<String, String> headers, Map<String, String> parames, final AsyncHttpResponseHandler responseHandler) {
        if (responseHandler == null) {
            return;
        }
        Map<String, String> newHeaders = addCommonHead(headers);
        Observable<String> getter = tdsApiClient.getAsync(url, parames, newHeaders).subscribeOn(Schedulers.io());
        // A call made on the UI thread gets its callbacks on the main thread. A call made from a
        // worker thread gets no observeOn, so its callbacks run on the emitting scheduler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getter = getter.observeOn(AndroidSchedulers.mainThread());
        }
        getter.subscribe(new Action1<String>() {
            @Override
            public void call(String response) {
                responseHandler.onSuccess(response);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // For example, a ServerException with status 401 and body "{...}" gives
                // onFail(401, "{...}"). An empty body falls back to ex.message, and "" is used
                // when both are null. Other throwables give -1 and a message that may be null.
                if (throwable instanceof ServerException) {
                    ServerException ex = (ServerException) throwable;
                    String msg = TextUtils.isEmpty(ex.responseBody) ? ex.message : ex.responseBody;
                    responseHandler.onFail(ex.statusCode, msg == null ? "" : msg);
                } else {
                    responseHandler.onFail(-1, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Same flow as sendGetRequest, with jsonParams as the body; every overload shown passes null
     * for parames.
     */
    protected void sendPostRequest(String url, Map<String, String> headers, Map<String, String> parames, JSONObject jsonParams, final AsyncHttpResponseHandler responseHandler) {
        if (responseHandler == null) {
            return;
        }
        Map<String, String> newHeaders = addCommonHead(headers);
        Observable<String> posterPromise = tdsApiClient.postAsync(url, parames, newHeaders, jsonParams).subscribeOn(Schedulers.io());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            posterPromise = posterPromise.observeOn(AndroidSchedulers.mainThread());
        }
        posterPromise.subscribe(new Action1<String>() {
            @Override
            public void call(String response) {
                responseHandler.onSuccess(response);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable instanceof ServerException) {
                    ServerException ex = (ServerException) throwable;
                    String msg = TextUtils.isEmpty(ex.responseBody) ? ex.message : ex.responseBody;
                    responseHandler.onFail(ex.statusCode, msg == null ? "" : msg);
                } else {
                    responseHandler.onFail(-1, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Fills and returns the given map, creating one for null. Accept-Encoding is overwritten with
     * gzip even if the caller set it.
     */
    private Map<String, String> addCommonHead(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        String cookieStr = getCookieString();
        if (!TextUtils.isEmpty(cookieStr)) {
            headers.put("Cookie", cookieStr);
        }
        headers.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
        return headers;
    }

    private String getCookieString() {
        String cookieString = null;
        // Returns null when there is no store or it is empty, so addCommonHead then adds no Cookie
        // header.
        if (cookieStore != null && cookieStore.getCookies().size() > 0) {
            StringBuilder cookieBuilder = new StringBuilder();
            List<HttpCookie> cookies = cookieStore.getCookies();
            for (int i = 0, cookieCount = cookies.size(); i < cookieCount; i++) {
                HttpCookie cookie = cookies.get(i);
                String cookieStr = cookie.getName() + "=" + cookie.getValue();
                // Joins cookies as name=value pairs with ";" and no space, placing no separator
                // after the last. For example, a=1 and b=2 become "a=1;b=2".
                if (i < cookieCount - 1) {
                    cookieBuilder.append(cookieStr).append(";");
                } else {
                    cookieBuilder.append(cookieStr);
                }
            }
            cookieString = cookieBuilder.toString();
        }
        return cookieString;
    }
}
