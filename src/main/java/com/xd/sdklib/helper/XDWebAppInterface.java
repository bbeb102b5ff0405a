package com.xd.sdklib.helper;

import android.content.Context;

/**
 * The object XDWebView hands to its pages as the JavaScript interface "Android". The tree names
 * no method the pages call, so it offers none.
 */
public class XDWebAppInterface {
    /**
     * The held Context stays referenced for as long as the web view keeps this interface.
     */
    private Context context;

    public XDWebAppInterface(Context context) {
        this.context = context;
    }
}
