package com.pingplusplus.android.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job P1: the Ping++ H5 channel page. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPageTest {

    @Test
    public void wapChargeLoadsCredentialUrlAndInjectsChannel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject charge = new JSONObject("{\"channel\":\"alipay_wap\",\"credential\":"
                + "{\"alipay_wap\":\"https://pay.example/wap?id=ch_1\"}}");
        WebView page = new c(activity, charge).getWebView();
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://pay.example/wap?id=ch_1", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals("var CHARGE_WAYS_CHANNEL_NAME = 'alipay_wap'; var CHARGE_WAYS_CLIENT_NAME = 'android'",
                shadow.getLastEvaluatedJavascript());

        WebView qgbc = new c(activity, new JSONObject("{\"channel\":\"qgbc_wap\",\"credential\":"
                + "{\"qgbc_wap\":{\"url\":\"https://pay.example/qgbc\"}}}")).getWebView();
        assertEquals("https://pay.example/qgbc", shadowOf(qgbc).getLastLoadedUrl());
    }
}
