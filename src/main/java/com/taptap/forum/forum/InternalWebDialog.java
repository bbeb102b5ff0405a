/*
 * Builds its whole layout in code: a vertical LinearLayout with the close button on top and, below
 * it, a WebView that fills the rest and loads the HTML string directly.
 */
package com.taptap.forum.forum;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The embedded browser: a dialog showing the given HTML, with a close button labelled in the page's language.
 */
public class InternalWebDialog extends Dialog {

    public InternalWebDialog(Context context, String html, Locale locale) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(context);
        // A null locale falls back to the device default; any Chinese variant gets the Chinese
        // label and every other language gets English.
        Locale language = locale == null ? Locale.getDefault() : locale;
        close.setText(Locale.CHINESE.getLanguage().equals(language.getLanguage()) ? "关闭" : "Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        WebView webView = new WebView(context);
        // With a null base URL, relative links and resources in the HTML have no base to resolve
        // against.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the WebView all the space the button leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }
}
