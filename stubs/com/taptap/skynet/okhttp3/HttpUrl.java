// Stand-in for okhttp3.HttpUrl as repackaged in com.taptap.skynet: a parsed request URL.
package com.taptap.skynet.okhttp3;

import java.net.MalformedURLException;
import java.net.URL;

public final class HttpUrl {
    private final URL url;

    private HttpUrl(URL url) {
        this.url = url;
    }

    public static HttpUrl get(String url) {
        try {
            // Any scheme java.net.URL knows, such as ftp: or file:, passes here, while okhttp's
            // HttpUrl accepts only http and https.
            return new HttpUrl(new URL(url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("unexpected url: " + url, e);
        }
    }

    public URL url() {
        return url;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
