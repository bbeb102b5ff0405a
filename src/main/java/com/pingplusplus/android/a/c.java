/*
 * Prepares a web page for a payment channel. a(JSONObject) reads the channel name into h, picks a
 * URL from the credential object and passes it on through the inherited a(String, ...) call. a()
 * installs clients that define two JavaScript globals, holding the channel name and "android",
 * each time a page finishes loading. The same clients destroy the window and run b_3's back
 * handling when the page closes its window. They answer file-chooser requests with a system image
 * picker started with request code 2.
 */
package com.pingplusplus.android.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pingplusplus.android.e;

import org.json.JSONObject;

public class c extends e {

    boolean o = true;

    public c(Activity activity, JSONObject jsonObject) {
        super(activity, jsonObject);
    }

    // 打开图片选择器，选择结果通过 filePathCallback 回传
    private void a(ValueCallback<Uri[]> filePathCallback) {
        l = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // Request code 2 marks this picker's result when it comes back through b_3.
        b_3.startActivityForResult(chooserIntent, 2);
    }

    @Override
    protected void a() {
        a_3.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // evaluateJavascript is available from KITKAT on; older versions run the same
                // assignments through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    view.evaluateJavascript("var CHARGE_WAYS_CHANNEL_NAME = '" + h + "';"
                            + " var CHARGE_WAYS_CLIENT_NAME = 'android'", null);
                else
                    view.loadUrl("javascript:(function(){" + "var CHARGE_WAYS_CHANNEL_NAME = '" + h +"';"
                            + " var CHARGE_WAYS_CLIENT_NAME = 'android'" + ";})();");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }
        });

        //web页面窗口关闭拦截
        a_3.setWebChromeClient(a_3.new a() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                window.destroy();
                // Back handling runs only after the closed window has been destroyed.
                b_3.onBackPressed();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                c.this.a(filePathCallback);
                // Returning true tells WebView that this code handles filePathCallback, so the
                // image picker above replaces the default chooser.
                return true;
            }
        });
    }

    @Override
    protected void a(JSONObject jsonObject) {
        h = jsonObject.optString("channel");
        JSONObject credential = jsonObject.optJSONObject("credential");
        String urlKey = "url";
        // For qgbc_wap the URL sits inside a nested credential object named after the channel,
        // under key "url"; for any other channel the credential entry named after the channel is
        // itself the URL, so channel "x" reads credential.x.
        if ("qgbc_wap".equals(h)) {
            credential = credential.optJSONObject(h);
            urlKey = "url";
        } else {
            urlKey = h;
        }
        c_3 = credential.optString(urlKey);
        a(c_3, null);
    }
}
