package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Holds the WeChat API for the game's WeChat app id (the twin of QQAPIHelper).
 */
public class WXAPIHelper {
    private static IWXAPI wxApi;

    /**
     * null until init has run.
     */
    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * Each call replaces the held API, so the app id of the latest call wins.
     */
    public static void init(Context context, String appId) {
        // true asks the WeChat SDK to check the WeChat app's signature.
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
    }
}
