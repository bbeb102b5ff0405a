// Stand-in for okhttp3.OkHttpClient as repackaged in com.taptap.skynet: runs a request through the added
// interceptors in order, the last link doing the HTTP exchange with HttpURLConnection.
package com.taptap.skynet.okhttp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OkHttpClient {
    private final List<Interceptor> interceptors;

    public OkHttpClient() {
        this(new Builder());
    }

    private OkHttpClient(Builder builder) {
        interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    /**
     * This Call can be executed any number of times, each time a new exchange, while okhttp's Call
     * throws IllegalStateException on a second execute.
     */
    public Call newCall(final Request request) {
        return new Call() {
            @Override
            public Response execute() throws IOException {
                return new RealChain(0, request).proceed(request);
            }
        };
    }

    /** Opens a web socket to the request's ws/wss URL on another thread; events go to the listener. */
    public WebSocket newWebSocket(Request request, WebSocketListener listener) {
        RealWebSocket webSocket = new RealWebSocket(request, listener);
        webSocket.connect();
        return webSocket;
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final Request request;

        RealChain(int index, Request request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response proceed(Request request) throws IOException {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return exchange(request);
        }
    }

    private static Response exchange(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url().url().openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod(request.method());
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            RequestBody body = request.body();
            if (body != null) {
                if (body.contentType() != null) {
                    connection.setRequestProperty("Content-Type", body.contentType().toString());
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.bytes());
                }
            }
            int code = connection.getResponseCode();
            Response.Builder builder = new Response.Builder().request(request).code(code)
                    .message(connection.getResponseMessage() == null ? "" : connection.getResponseMessage());
            // Only the first value of each header name is kept, where okhttp's Response keeps
            // every value.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    builder.header(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // This stub reads the whole body into memory before returning, while okhttp's response
            // body streams from the connection until closed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            String type = connection.getContentType();
            return builder.body(ResponseBody.create(MediaType.parse(type), bytes.toByteArray())).build();
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder {
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(this);
        }
    }
}
