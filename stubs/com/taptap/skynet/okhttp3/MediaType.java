// Stand-in for okhttp3.MediaType as repackaged in com.taptap.skynet: a content type string.
package com.taptap.skynet.okhttp3;

public final class MediaType {
    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    public static MediaType parse(String value) {
        // Unlike okhttp, malformed types never give null.
        return value == null ? null : new MediaType(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
