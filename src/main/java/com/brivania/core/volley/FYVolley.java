/*
 * Each FYVolley instance carries an HTTP method and a timeout. request builds an FYStringRequest
 * from them and adds it to one static RequestQueue, which all instances share and which is created
 * on the first request. The caller's FYVolleyResponse receives the success flag, the body and
 * httpInfo. FYAPP.init must have run before the first request, because the queue's disk cache
 * lives under the Application's cacheDir.
 */
package com.brivania.core.volley;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.brivania.core.base.FYAPP;
import com.brivania.core.utils.FYStringUtils;
import com.brivania.core.volley.toolbox.FYStringRequest;

import java.io.File;
import java.util.Map;

/**
 * 框架的 HTTP 请求: 以 FYStringRequest 经一个 Volley 请求队列发出, 把结果和请求信息(httpInfo)交给回调
 */
public class FYVolley {

    /**
     * This field is static, so every FYVolley instance feeds the same queue.
     */
    private static RequestQueue mRequestQueue;

    // Volley 的 Request.Method: 0 GET, 1 POST
    private int mHttpMethod;
    // 超时, 毫秒
    private int mTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

    public FYVolley(int httpMethod) {
        mHttpMethod = httpMethod;
    }

    public void setHttpMethod(int httpMethod) {
        mHttpMethod = httpMethod;
    }

    /**
     * @param timeout 超时, 秒
     */
    public void setTimeout(int timeout) {
        // The value is converted from seconds to milliseconds: setTimeout(15) stores 15000.
        mTimeout = timeout * 1000;
    }

    /**
     * GET 把参数拼到 url 的查询串上, POST 以表单提交参数
     */
    public void request(String url, Map<String, String> params, final FYVolleyResponse response) {
        FYStringRequest.FYStringResponse listener = new FYStringRequest.FYStringResponse() {
            @Override
            public void onResponse(boolean isSuccess, String body, Map httpInfo) {
                // With a null response the result is simply dropped.
                if (response != null) {
                    response.onResponse(isSuccess, body, httpInfo);
                }
            }
        };
        FYStringRequest request;
        // Any method value other than POST takes the query-string branch.
        if (mHttpMethod == Request.Method.POST) {
            request = new FYStringRequest(url, params, listener);
        } else {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Uri.Builder percent-encodes each key and value, so path /p with {a=x y}
                    // becomes /p?a=x%20y.
                    builder.appendQueryParameter(entry.getKey(), FYStringUtils.clearNull(entry.getValue()));
                }
            }
            request = new FYStringRequest(builder.build().toString(), listener);
        }
        // Only the initial timeout changes; the retry count and the backoff multiplier stay at
        // Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(mTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    /**
     * 一个进程一个队列, 缓存在 Application 的 cacheDir/volley (同 Volley.newRequestQueue, 但不引用 Apache HttpClient)
     */
    private static synchronized RequestQueue getRequestQueue() {
        // Because the method is synchronized, concurrent first requests still create a single
        // queue.
        if (mRequestQueue == null) {
            File cacheDir = new File(FYAPP.getInstance().getApplication().getCacheDir(), "volley");
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            // start launches the queue's dispatcher threads; requests added to a queue that was
            // never started would never run.
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public interface FYVolleyResponse {
        void onResponse(boolean isSuccess, String response, Map httpInfo);
    }
}
