// Stand-in for okhttp3.Response as repackaged in com.taptap.skynet: status, headers and body of one call.
package com.taptap.skynet.okhttp3;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Response {
    private final Request request;
    private final int code;
    private final String message;
    private final Map<String, String> headers;
    private final ResponseBody body;

    private Response(Builder builder) {
        request = builder.request;
        code = builder.code;
        message = builder.message;
        headers = new LinkedHashMap<>(builder.headers);
        body = builder.body;
    }

    public Request request() {
        return request;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public ResponseBody body() {
        return body;
    }

    public static class Builder {
        private Request request;
        private int code = -1;
        private String message = "";
        private final Map<String, String> headers = new LinkedHashMap<>();
        private ResponseBody body;

        public Builder request(Request request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder body(ResponseBody body) {
            this.body = body;
            return this;
        }

        public Response build() {
            // This stub builds from any state, while okhttp's Response.Builder throws
            // IllegalStateException when the request, protocol or message is missing or the code
            // is below zero; here the code starts at -1.
            return new Response(this);
        }
    }
}
