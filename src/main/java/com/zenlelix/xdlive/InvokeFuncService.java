package com.zenlelix.xdlive;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a function the live page offers: the game's JSON (function name, arguments and unity_callback_id) goes to
 * the page's XDLive.invoke in the live dialog's web view, and the object the page returns is the answer, with the
 * caller's unity_callback_id. With no live page open, or no object back, the answer has status -1 and a msg.
 * The listener is called on the main thread.
 */
public enum InvokeFuncService {
    /**
     * Enum singleton: one page slot shared by all callers.
     */
    INSTANCE;

    public interface OnFuncCallbackListener {
        void onFuncCallback(JSONObject data);
    }

    /** The web view of the live dialog that is open; set and cleared by HomeFragment, used on the main thread. */
    private WebView page;

    public void setPage(WebView webView) {
        page = webView;
    }

    public void removePage(WebView webView) {
        // Only the held page is cleared, so a dialog closing after a newer one opened leaves the
        // newer page in place.
        if (page == webView) {
            page = null;
        }
    }

    public void invoke(final JSONObject json, final OnFuncCallbackListener listener) {
        // Taken from the request so that failure answers carry it too.
        final Object unityCallbackId = json.opt("unity_callback_id");
        // WebView calls must run on the main thread, and page is read and written there as well.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (page == null) {
                    listener.onFuncCallback(answer(unityCallbackId, null, "live not open"));
                    return;
                }
                // The request enters the script as an object literal through JSONObject's
                // toString.
                page.evaluateJavascript("XDLive.invoke(" + json + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        JSONObject result;
                        try {
                            // The result arrives as JSON text; anything that is not an object,
                            // such as "null", fails to parse and becomes the -1 answer.
                            result = new JSONObject(value);
                        } catch (JSONException | NullPointerException e) {
                            result = null;
                        }
                        listener.onFuncCallback(answer(unityCallbackId, result, "no result"));
                    }
                });
            }
        });
    }

    private static JSONObject answer(Object unityCallbackId, JSONObject result, String failure) {
        try {
            if (result == null) {
                result = new JSONObject().put("status", -1).put("msg", failure);
            }
            // Overwrites any unity_callback_id the page returned with the caller's.
            return result.put("unity_callback_id", unityCallbackId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
