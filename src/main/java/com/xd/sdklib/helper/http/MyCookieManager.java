/*
 * A CookieManager that sends and stores cookies only for URLs containing a whitelisted fragment.
 * For other URIs, get returns an empty map and put drops the response's cookies. AsyncHttpClient
 * installs it as the process-wide default with an extra accept policy.
 */
package com.xd.sdklib.helper.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyCookieManager extends CookieManager {

    /**
     * Entries are matched by substring, so both the full-URL entry and the host-only entries work
     * as containment tests.
     */
    private List<String> whiteList;
    {
        whiteList = new ArrayList<>();
        whiteList.add("https://www.studio.example/users/registerService");
        whiteList.add("api-sdk.studio.example");
        whiteList.add("api-gf.studio.example");
    }

    /**
     * A null or empty URL never matches.
     */
    private boolean check(String url) {
        if (url != null && url.length() != 0) {
            for (String domain : whiteList) {
                if (url.contains(domain)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public Map<String, java.util.List<String>> get(URI uri, Map<String, java.util.List<String>> requestHeaders) throws IOException {
        // A null URI skips the whitelist and goes to CookieManager.get unchanged.
        if (uri != null && !check(uri.toString())) {
            return Collections.emptyMap();
        }
        return super.get(uri, requestHeaders);
    }

    @Override
    public void put(URI uri, Map<String, java.util.List<String>> responseHeaders) throws IOException {
        // A null URI skips the whitelist and goes to CookieManager.put unchanged.
        if (uri != null && !check(uri.toString())) {
            return;
        }
        super.put(uri, responseHeaders);
    }
}
