package com.xd.sdklib.helper.utils;

import android.net.Uri;

public class XDUrlUtil {

    /**
     * The decoded value of the query parameter name, or null when the url has none.
     */
    public static String getUrlParams(String url, String name) {
        // Uri.parse does no validation; a url without this parameter yields null.
        return Uri.parse(url).getQueryParameter(name);
    }
}
