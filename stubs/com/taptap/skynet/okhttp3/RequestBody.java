// Stand-in for okhttp3.RequestBody as repackaged in com.taptap.skynet: the bytes sent with a request.
package com.taptap.skynet.okhttp3;

import java.nio.charset.StandardCharsets;

public class RequestBody {
    private final MediaType contentType;
    private final byte[] content;

    private RequestBody(MediaType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestBody create(MediaType contentType, String content) {
        // okhttp also appends charset=utf-8 when missing.
        return new RequestBody(contentType, content.getBytes(StandardCharsets.UTF_8));
    }

    public MediaType contentType() {
        return contentType;
    }

    /** The body's bytes (okhttp writes them to a sink; this stand-in hands them out). */
    public byte[] bytes() {
        return content;
    }
}
