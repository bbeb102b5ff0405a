/*
 * Tests class c, which builds a payment web page for a charge JSON inside an activity. It loads
 * the URL found under credential[channel], which may be a plain string or an object holding "url".
 * When the page finishes, it evaluates a script that declares the channel and the client name. Its
 * chrome client handles file choosers by starting an activity for result with request code 2, and
 * onActivityResult hands the picked image, or null on cancel, to the page's pending callback.
 */
package com.pingplusplus.android.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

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
        // The page-finished hook is called by hand because the shadow web view never loads
        // anything.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals("var CHARGE_WAYS_CHANNEL_NAME = 'alipay_wap'; var CHARGE_WAYS_CLIENT_NAME = 'android'",
                shadow.getLastEvaluatedJavascript());

        // An object credential is read through its "url" field instead of being used as the URL
        // itself.
        WebView qgbc = new c(activity, new JSONObject("{\"channel\":\"qgbc_wap\",\"credential\":"
                + "{\"qgbc_wap\":{\"url\":\"https://pay.example/qgbc\"}}}")).getWebView();
        assertEquals("https://pay.example/qgbc", shadowOf(qgbc).getLastLoadedUrl());
    }

    @Test
    public void imageChooserHandsThePickedImageOrTheCancelToThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        c page = new c(activity, new JSONObject("{\"channel\":\"x_wap\",\"credential\":{\"x_wap\":\"https://x\"}}"));
        List<Object> picked = new ArrayList<>();
        WebChromeClient chrome = shadowOf(page.getWebView()).getWebChromeClient();
        // picked::add collects what the page receives: a one-element Uri array on success, null on
        // cancel.
        chrome.onShowFileChooser(page.getWebView(), picked::add, null);
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri image = Uri.parse("content://images/1");
        page.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(image));
        // A second chooser is opened so the cancel result has a pending callback to receive it.
        chrome.onShowFileChooser(page.getWebView(), picked::add, null);
        page.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{image}, (Uri[]) picked.get(0));
        assertNull(picked.get(1));
    }
}
