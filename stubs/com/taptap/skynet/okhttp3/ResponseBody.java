// Stand-in for okhttp3.ResponseBody as repackaged in com.taptap.skynet: the bytes of a response, held in memory.
package com.taptap.skynet.okhttp3;

import java.nio.charset.StandardCharsets;

public class ResponseBody {
    private final MediaType contentType;
    private final byte[] content;

    private ResponseBody(MediaType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static ResponseBody create(MediaType contentType, String content) {
        return new ResponseBody(contentType, content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
    }

    public static ResponseBody create(MediaType contentType, byte[] content) {
        return new ResponseBody(contentType, content);
    }

    public String string() {
        // This stub always decodes as UTF-8, while okhttp uses the charset named by the content
        // type when there is one.
        return new String(content, StandardCharsets.UTF_8);
    }
}
