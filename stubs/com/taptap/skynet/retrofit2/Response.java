// Stand-in for retrofit2.Response as repackaged in com.taptap.skynet: status code and converted body of a call.
package com.taptap.skynet.retrofit2;

import com.taptap.skynet.okhttp3.ResponseBody;

public final class Response<T> {
    private final int code;
    private final String message;
    private final T body;
    private final ResponseBody errorBody;

    private Response(int code, String message, T body, ResponseBody errorBody) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.errorBody = errorBody;
    }

    public static <T> Response<T> success(int code, String message, T body) {
        return new Response<>(code, message, body, null);
    }

    public static <T> Response<T> error(int code, ResponseBody body) {
        // This stub takes any code, while Retrofit's error() throws IllegalArgumentException for a
        // code below 400.
        return new Response<>(code, "", null, body);
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T body() {
        return body;
    }

    public ResponseBody errorBody() {
        return errorBody;
    }
}
