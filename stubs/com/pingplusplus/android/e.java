// Stand-in for the Ping++ SDK's H5 channel page base (com.pingplusplus.android.e), which
// com.pingplusplus.android.a.c extends: it holds the page's web view (a_3), activity (b_3), channel (h), URL (c_3)
// and file-chooser callback (l); the constructor sets the page up (a()), then hands it the charge (a(JSONObject)).
package com.pingplusplus.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;

public abstract class e {

    private static final int FILE_CHOOSER_REQUEST_CODE = 2;

    protected Activity b_3;
    protected PageWebView a_3;
    protected String h;
    protected String c_3;
    protected ValueCallback<Uri[]> l;

    @SuppressLint("SetJavaScriptEnabled")
    public e(Activity activity, JSONObject charge) {
        b_3 = activity;
        a_3 = new PageWebView(activity);
        a_3.getSettings().setJavaScriptEnabled(true);
        a();
        a(charge);
    }

    /** Sets up the web view's clients. */
    protected abstract void a();

    /** Reads the charge and loads its page. */
    protected abstract void a(JSONObject charge);

    /** Loads url into the page, with the extra headers when some are given. */
    protected void a(String url, Map<String, String> headers) {
        if (headers == null) {
            a_3.loadUrl(url);
        } else {
            a_3.loadUrl(url, headers);
        }
    }

    public WebView getWebView() {
        return a_3;
    }

    public String getChannel() {
        return h;
    }

    /** Hands the image chooser's answer (request code 2) to the page's file-chooser callback. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && l != null) {
            l.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null);
            l = null;
        }
    }

    /** The page's web view; its chrome client base is the inner class a. */
    public static class PageWebView extends WebView {

        public PageWebView(Context context) {
            super(context);
        }

        public class a extends WebChromeClient {
        }
    }
}
