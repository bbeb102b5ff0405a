/*
 * Turns on JavaScript, DOM storage and window opening, installs the native interface, and wraps
 * every page client so that onPageFinished injects BRIDGE_SCRIPT. Messages from the page enter
 * through NativeInterface.send, move to the main thread, and go to the matching handler in
 * mHandlers through onMessageFromPage. Answers and native-to-page calls both leave through
 * dispatchToPage, which evaluates the JSON message inside the page. A handler may answer later,
 * because its response callback keeps the page's callbackId.
 */
package com.taptap.forum.forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A WebView with a JavaScript bridge. Each page gets window.WebViewJavascriptBridge (injected when it
 * finishes loading, then the event "WebViewJavascriptBridgeReady"): the page's
 * callHandler(name, data, responseCallback) runs the handler registered here under that name on the main
 * thread, and what the handler gives its response callback comes back to responseCallback; an unknown name
 * is answered {"err":"no handler: <name>"}. callHandler here calls the handler the page registered with
 * registerHandler(name, function(data)). Messages travel as JSON through the interface NATIVE_INTERFACE.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class JavaScriptBridgeWebView extends WebView {

    public static final String NATIVE_INTERFACE = "WebViewJavascriptBridgeNative";

    // The early return keeps a repeated injection from replacing the bridge and losing pending
    // callbacks and page handlers. Callback ids count up per page load, e.g. cb_1, cb_2, and each
    // id is deleted once its response arrives.
    private static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var n=window." + NATIVE_INTERFACE + ",cbs={},hs={},id=0;"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){hs[name]=fn;},"
            + "callHandler:function(name,data,cb){var m={handlerName:name,data:data};"
            + "if(cb){m.callbackId='cb_'+(++id);cbs[m.callbackId]=cb;}n.send(JSON.stringify(m));},"
            + "_handleMessageFromNative:function(m){if(m.responseId){var c=cbs[m.responseId];"
            + "delete cbs[m.responseId];if(c)c(m.responseData);return;}"
            + "var h=hs[m.handlerName];if(h)h(m.data);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    // Insertion order is kept, so getRegisteredHandlerNameList lists names in registration order;
    // registering a name again replaces its handler without moving it.
    private final Map<String, WebViewJavascriptBridgeHandler> mHandlers = new LinkedHashMap<>();

    public JavaScriptBridgeWebView(Context context) {
        super(context);
        init();
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        addJavascriptInterface(new NativeInterface(), NATIVE_INTERFACE);
        // This goes through the override below, so the bridge wrapper is installed even when no
        // other client is ever set.
        setWebViewClient(new WebViewClient());
    }

    /**
     * The page client given is wrapped so that each finished page gets the bridge.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Only the four callbacks overridden in BridgeWebViewClient reach the given client; every
        // other callback gets WebViewClient's own behaviour.
        super.setWebViewClient(new BridgeWebViewClient(client));
    }

    public void registerHandler(String handlerName, WebViewJavascriptBridgeHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public Iterable<String> getRegisteredHandlerNameList() {
        return mHandlers.keySet();
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null);
    }

    /**
     * data: a String or a JSONObject (or null).
     */
    public void callHandler(String handlerName, Object data) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            // JSONObject.put with a null value adds no key, so callHandler(name) sends a message
            // without data and the page handler receives undefined.
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToPage(message);
    }

    private void dispatchToPage(JSONObject message) {
        // The message's toString is a JSON literal placed straight into the script; before the
        // bridge is injected, the && check makes the call a no-op and the message is dropped.
        evaluateJavascript("window.WebViewJavascriptBridge&&window.WebViewJavascriptBridge._handleMessageFromNative("
                + message + ");", null);
    }

    /**
     * A message from the page: {"handlerName", "data", "callbackId"}; runs on the main thread.
     */
    void onMessageFromPage(String json) {
        final JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String handlerName = message.optString("handlerName");
        // The null default marks a message that has no callbackId at all.
        final String callbackId = message.optString("callbackId", null);
        WebViewJavascriptBridgeResponseCallback callback = new WebViewJavascriptBridgeResponseCallback() {
            @Override
            public void onResult(Object data) {
                // Without a callbackId the page expects no answer, so every result, including the
                // no-handler error, is discarded.
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dispatchToPage(response);
            }
        };
        WebViewJavascriptBridgeHandler handler = mHandlers.get(handlerName);
        if (handler == null) {
            JSONObject error = new JSONObject();
            try {
                error.put("err", "no handler: " + handlerName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onResult(error);
            return;
        }
        // The handler may call the callback now or later; a missing data key arrives here as null.
        handler.handler(message.opt("data"), callback);
    }

    private class NativeInterface {
        @JavascriptInterface
        public void send(final String message) {
            // JavaScript interface methods are called on a WebView background thread, so handling
            // is posted to this view's main-thread queue, where handlers and evaluateJavascript
            // run.
            post(new Runnable() {
                @Override
                public void run() {
                    onMessageFromPage(message);
                }
            });
        }
    }

    private class BridgeWebViewClient extends WebViewClient {
        private final WebViewClient mClient;

        BridgeWebViewClient(WebViewClient client) {
            mClient = client;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mClient.onPageFinished(view, url);
            // Injection happens after the wrapped client's own onPageFinished and on every
            // finished load, because each new page starts without the bridge object.
            view.evaluateJavascript(BRIDGE_SCRIPT, null);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            mClient.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return mClient.shouldOverrideUrlLoading(view, url);
        }
    }

    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback callback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }
}
