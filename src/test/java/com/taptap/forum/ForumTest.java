/*
 * Tests the forum screen by opening it from a host activity, building the started TapTapActivity
 * by hand and driving its web view's JavaScript bridge without a real page. send plays the page's
 * part: it calls the native interface's send method by reflection with a JSON message, idles the
 * main looper and parses the native reply from the last JavaScript the shadow web view evaluated.
 * Screens opened for a result are built from the recorded intent, and their results are handed
 * back through the shadow, so the test carries out each hop between activities itself.
 */
package com.taptap.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.taptap.forum.forum.InternalWebDialog;
import com.taptap.forum.forum.JavaScriptBridgeWebView;
import com.taptap.forum.proxy.ICallbackManagerProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job F1: the forum screen and its JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * A fresh host per test, since JUnit makes a new instance for each; openTapTapForum starts the
     * forum from it and start() reads that intent back.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void openForumLoadsAppPageAndReportsAppearAndDisappear() {
        final List<String> heard = new ArrayList<>();
        // The listener is set before opening so the appear report made on start is heard.
        TapTapSdk.setListener(new TapTapSdk.TapTapSdkListener() {
            @Override public void onForumAppear() { heard.add("appear"); }
            @Override public void onForumDisappear() { heard.add("disappear"); }
        });
        TapTapSdk.openTapTapForum(host, "58881");
        ActivityController<TapTapActivity> forum = start();
        assertEquals("https://innerapp.taptap.com/bbs/sdk/58881/", shadowOf(webView(forum.get())).getLastLoadedUrl());
        assertEquals(Arrays.asList("appear"), heard);

        // The close button is found by its resource name through ForumUtils, not through an R id.
        forum.get().findViewById(ForumUtils.getViewId(forum.get(), "close")).performClick();
        assertTrue(forum.get().isFinishing());
        // The disappear report is heard only once the screen is destroyed and the looper idled,
        // not at the click.
        forum.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList("appear", "disappear"), heard);
    }

    @Test
    public void pageCallsHandlersByName() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881");
        WebView web = webView(start().get());

        // supportHandlers lists the handler names with itself first.
        JSONArray names = send(web, "supportHandlers", null).getJSONObject("responseData").getJSONArray("name");
        assertEquals("supportHandlers", names.getString(0));
        assertTrue(names.toString().contains("\"openWebView\"") && names.toString().contains("\"getOauthInfo\""));
        // getDeviceInfo answers with a JSON string rather than an object, hence the second parse.
        assertEquals("TapTap", new JSONObject(send(web, "getDeviceInfo", null).getString("responseData")).getString("PN"));
        // An unknown handler still gets an answer, with an err field naming it.
        assertEquals("no handler: nope", send(web, "nope", null).getJSONObject("responseData").getString("err"));
        // Base64 flag 0 is the default encoding; the embedded page is shown in an in-app dialog
        // rather than a new activity.
        send(web, "openBrowser", "tapitk://browser/embedded?html=" + Base64.encodeToString("<p>hi</p>".getBytes(), 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof InternalWebDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openWebViewAnswersWithTheClosedPageContent() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881", TapTapSdk.ORIENTATION_PORTRAIT);
        TapTapActivity forum = start().get();
        ShadowWebView shadow = shadowOf(webView(forum));
        // The forum starts the page for a result, with type common_webview in the intent.
        send(webView(forum), "openWebView", new JSONObject().put("uri", "/topic/7"));
        Intent opened = shadowOf(forum).getNextStartedActivityForResult().intent;
        assertEquals("common_webview", opened.getStringExtra("type"));

        TapTapActivity page = Robolectric.buildActivity(TapTapActivity.class, opened).setup().get();
        // The new page loads an entry redirect whose to parameter is the openWebView data encoded
        // with ForumUtils.encodeToBase64.
        String to = ForumUtils.encodeToBase64("{\"uri\":\"/topic/7\"}");
        assertEquals("https://innerapp.taptap.com/bbs/sdk/entry-redirect?to=" + to, shadowOf(webView(page)).getLastLoadedUrl());
        // closeWebView finishes the page and its data becomes the result; receiveResult then hands
        // it to the forum, which answers the original openWebView call with it.
        send(webView(page), "closeWebView", new JSONObject().put("liked", true));
        assertTrue(page.isFinishing());
        shadowOf(forum).receiveResult(opened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("{\"liked\":true}", lastMessage(shadow).getString("responseData"));
    }

    @Test
    public void openWebViewIsAnsweredWhenTheLoginSdkTakesTheResultToo() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881");
        TapTapActivity forum = start().get();
        send(webView(forum), "openWebView", new JSONObject().put("uri", "/topic/8"));
        Intent opened = shadowOf(forum).getNextStartedActivityForResult().intent;
        // Replaces the login SDK's callback proxy with one that claims every result, to show the
        // forum still answers its page.
        Field field = LoginManagerProxy.class.getDeclaredField("mCallbackManagerProxy");
        field.setAccessible(true);
        Object loginSdk = field.get(LoginManagerProxy.getInstance());
        field.set(LoginManagerProxy.getInstance(), new ICallbackManagerProxy() {
            @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return true; }
            @Override public Object getOriginObject() { return null; }
        });
        try {
            shadowOf(forum).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("content", "{\"read\":true}"));
        } finally {
            field.set(LoginManagerProxy.getInstance(), loginSdk);
        }
        assertEquals("{\"read\":true}", lastMessage(shadowOf(webView(forum))).getString("responseData"));
    }

    @Test
    public void cacheClearQueuedWhenTheScreenCloses() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881");
        ActivityController<TapTapActivity> forum = start();
        // Calls the bridge directly with no callbackId, so no reply is asked for.
        Object bridge = shadowOf(webView(forum.get())).getJavascriptInterface(JavaScriptBridgeWebView.NATIVE_INTERFACE);
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, new JSONObject().put("handlerName", "clearCache").toString());
        // The bridge runs the page's call, which queues the cache clear; the screen closes before it runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        forum.pause().stop().destroy();
        idle();
    }

    @Test
    public void oauthInfoLogsInOnlyFromForumPages() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881");
        WebView web = webView(start().get());
        ShadowWebView shadow = shadowOf(web);
        // A page start from another host makes the login handler give no reply, so no script is
        // evaluated and send returns null.
        shadow.getWebViewClient().onPageStarted(web, "https://evil.example/bbs/sdk/", null);
        assertNull(send(web, "getOauthInfo", null));

        shadow.getWebViewClient().onPageStarted(web, "https://innerapp.taptap.com/bbs/sdk/58881/", null);
        JSONObject token = send(web, "getOauthInfo", null).getJSONObject("responseData");
        // Once logged in, the silent call gives the same token as the interactive one.
        assertEquals(token.toString(), send(web, "getOauthInfoSilent", null).getJSONObject("responseData").toString());
        assertTrue(token.getString("kid").length() > 0 && token.getString("mac_key").length() > 0);
        send(web, "logout", null);
        // After logout the silent call answers with an err field.
        assertEquals("not logged in", send(web, "getOauthInfoSilent", null).getJSONObject("responseData").getString("err"));
    }

    @Test
    public void pageAnalyticsEventReachesTapDB() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881");
        send(webView(start().get()), "sendAnalyticsEvent",
                new JSONObject().put("eventName", "topic_view").put("properties", new JSONObject().put("topic", 7)));
        // The event name and properties are logged under the analytics log tag in exactly this
        // text.
        assertEquals("event topic_view {\"topic\":7}", ShadowLog.getLogsForTag("TapDB").get(0).msg);
    }

    @Test
    public void batteryBroadcastReachesThePageAsDeviceStatus() throws Exception {
        TapTapSdk.openTapTapForum(host, "58881");
        WebView web = webView(start().get());
        // A sticky broadcast on the host reaches the forum screen; level 53 of scale 100 arrives
        // at the page as batteryLevel 53.
        host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 53).putExtra("scale", 100));
        idle();
        JSONObject message = lastMessage(shadowOf(web));
        assertEquals("deviceStatusDidChange", message.getString("handlerName"));
        assertEquals(53, new JSONObject(message.getString("data")).getInt("batteryLevel"));
    }

    private ActivityController<TapTapActivity> start() {
        // Takes the activity the host started; it must be the forum activity, and is built with
        // that same intent so its extras arrive.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TapTapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TapTapActivity> controller = Robolectric.buildActivity(TapTapActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static WebView webView(Activity activity) {
        // Views are found by resource name through ForumUtils, as these tests use no R ids.
        return activity.findViewById(ForumUtils.getViewId(activity, "webview"));
    }

    /** The page calls a native handler with a response callback; returns the last message the page received. */
    private static JSONObject send(WebView web, String handler, Object data) throws Exception {
        // A null data is left out of the message, since JSONObject.put with null removes the key;
        // callbackId "cb_" plus the handler name asks the native side to answer.
        JSONObject message = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "cb_" + handler);
        Object bridge = shadowOf(web).getJavascriptInterface(JavaScriptBridgeWebView.NATIVE_INTERFACE);
        // setAccessible is called because the bridge object's class need not be public.
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message.toString());
        idle();
        return lastMessage(shadowOf(web));
    }

    private static JSONObject lastMessage(ShadowWebView shadow) throws Exception {
        String js = shadow.getLastEvaluatedJavascript();
        // The reply is JavaScript calling _handleMessageFromNative(json); 25 is the length of that
        // name plus the opening parenthesis, and the text up to the last ");" is the JSON. Only
        // the last evaluated script is seen, so earlier replies are lost.
        return js == null ? null : new JSONObject(js.substring(js.indexOf("_handleMessageFromNative(") + 25, js.lastIndexOf(");")));
    }

    private static void idle() {
        // A fixed five passes over the main looper, not a wait on a condition.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
