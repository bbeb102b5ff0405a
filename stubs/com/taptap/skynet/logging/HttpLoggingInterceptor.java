// Stand-in for okhttp3.logging.HttpLoggingInterceptor as repackaged in com.taptap.skynet: logs each request and
// response (line, headers and body at Level.BODY) to logcat under the tag "OkHttp".
package com.taptap.skynet.logging;

import android.util.Log;

import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Logs each request and its response through chain.proceed; unlike okhttp, whose HEADERS and BODY
 * levels also log response headers, this stub logs only the response's status line, URL and
 * elapsed time, plus the body at BODY.
 */
public final class HttpLoggingInterceptor implements Interceptor {
    public enum Level { NONE, BASIC, HEADERS, BODY }

    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean headers = level == Level.HEADERS || level == Level.BODY;
        Log.i("OkHttp", "--> " + request.method() + " " + request.url());
        if (headers) {
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                Log.i("OkHttp", header.getKey() + ": " + header.getValue());
            }
        }
        if (level == Level.BODY && request.body() != null) {
            Log.i("OkHttp", new String(request.body().bytes(), StandardCharsets.UTF_8));
        }
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.i("OkHttp", "<-- HTTP FAILED: " + e);
            throw e;
        }
        Log.i("OkHttp", "<-- " + response.code() + " " + response.message() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1_000_000 + "ms)");
        if (level == Level.BODY && response.body() != null) {
            Log.i("OkHttp", response.body().string());
        }
        return response;
    }
}
