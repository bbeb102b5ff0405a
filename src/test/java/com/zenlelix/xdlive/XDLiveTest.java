/*
 * Robolectric tests of the live dialog against the stub server, with a guest logged in through the
 * SDK. Each test first calls loggedIn, which builds a bare activity, inits the SDK (or only
 * re-agrees if this process already did), logs a guest in if needed, clears events and installs an
 * XDLive callback. Tests then open and close the dialog, found as the fragment tagged "home", and
 * check its loaded URL, the activity's orientation, the open and closed events, and what
 * invokeFunc and invokeFun answer. The static events list is shared by all tests, so each relies
 * on loggedIn clearing it.
 */
package com.zenlelix.xdlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Jobs L1 open/close the live dialog and L2 invokeFunc/invokeFun, for a game whose player logged in as a guest. */
@RunWith(RobolectricTestRunner.class)
public class XDLiveTest {
    /** What the game heard: the SDK's callback (set once per process) and XDLive's callback write the method names. */
    private static final List<String> events = new ArrayList<>();
    /**
     * Records only the method name, without arguments, so await matches exact names such as
     * "onLoginSucceed".
     */
    private static final XDCallback sdkCallback = (XDCallback) Proxy.newProxyInstance(XDCallback.class.getClassLoader(),
            new Class<?>[]{XDCallback.class}, (proxy, method, args) -> events.add(method.getName()));
    /**
     * Answers from invokeFunc and invokeFun, in arrival order; a fresh list for each test
     * instance.
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity game;

    /** The game's activity with the SDK initialised and a guest logged in through the SDK (XDSDK.loginByGuest). */
    private void loggedIn() {
        StubServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        XDSDK.setCallback(sdkCallback);
        // Read before initSDK because a second init in the same process ends with onProtocolAgreed
        // rather than onInitSucceed.
        boolean inited = XDSDK.isInited();
        XDSDK.initSDK(game, "xdlive-app", "test", "1.0", false, 1);
        await(inited ? "onProtocolAgreed" : "onInitSucceed");
        // A guest from an earlier test may still be logged in; logging in again is skipped then.
        if (!XDSDK.isLoggedIn()) {
            XDSDK.loginByGuest();
            await("onLoginSucceed");
        }
        // Cleared after the SDK's own events, so tests start from an empty list; a later logout
        // still adds onLogoutSucceed here.
        events.clear();
        XDLive.setCallback(new XDLive.XDLiveCallback() {
            @Override public void onXDLiveOpen() { events.add("open"); }
            @Override public void onXDLiveClosed() { events.add("closed"); }
        });
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about 6 seconds, running posted main-looper work
     * and clicking agree whenever the privacy dialog shows.
     */
    private void await(String event) {
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof PrivacyDialog && dialog.isShowing()) {
                dialog.findViewById(Res.id("privacy_agree")).performClick();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle so work posted alongside the event runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event + " not in " + events, events.contains(event));
    }

    /**
     * Idling first commits pending fragment transactions; gives null when no fragment tagged
     * "home" is attached.
     */
    private DialogFragment live() {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("home");
    }

    @Test
    public void l1_openShowsPageForAppAndToken_closeReportsClosed_loggedOutOpensNothing() {
        loggedIn();
        // Saved to check that closing restores the orientation the game had.
        int orientation = game.getRequestedOrientation();
        XDLive.openXDLive(game, "live-1", "", XDLive.XDLiveOrientationLandscape);
        DialogFragment home = live();
        assertTrue(home.getDialog().isShowing());
        assertEquals("https://live.zenlelix.example/?app_id=live-1&token=" + XDSDK.getAccessToken(),
                shadowOf((WebView) home.getView()).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(Arrays.asList("open"), events);

        XDLive.closeXDLive();
        assertNull(live());
        // After close the fragment's dialog may already be null, hence the guard.
        assertFalse(home.getDialog() != null && home.getDialog().isShowing());
        assertEquals(orientation, game.getRequestedOrientation());
        assertEquals(Arrays.asList("open", "closed"), events);

        // A URL that already has a query gets app_id and token appended with "&", as the assertion
        // below expects.
        XDLive.openXDLive(game, "live-1", "https://live.zenlelix.example/room?id=7");
        assertEquals("https://live.zenlelix.example/room?id=7&app_id=live-1&token=" + XDSDK.getAccessToken(),
                shadowOf((WebView) live().getView()).getLastLoadedUrl());
        XDLive.closeXDLive();
        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();
        // With no one logged in, open shows nothing and reports no event.
        XDLive.openXDLive(game, "live-1");
        assertNull(live());
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void l1_openingAgainClosesTheOldDialogFirst_closeThenLeavesNone() {
        loggedIn();
        XDLive.openXDLive(game, "live-1");
        Dialog first = live().getDialog();
        XDLive.openXDLive(game, "live-1");
        Dialog second = live().getDialog();
        XDLive.closeXDLive();
        assertNull(live());
        // Opening while a dialog is shown first reports "closed" for the old one, then "open" for
        // the new one.
        assertFalse(first.isShowing() || second.isShowing());
        assertEquals(Arrays.asList("open", "closed", "open", "closed"), events);
    }

    /** Opening again, or closing, right after an open, before its dialog is created (show is asynchronous): only the last open shows. */
    @Test
    public void l1_openAgainOrCloseBeforeTheDialogIsCreated() {
        loggedIn();
        // Both opens run before the looper idles, so the first dialog is never created and reports
        // nothing.
        XDLive.openXDLive(game, "live-1");
        XDLive.openXDLive(game, "live-1");
        Dialog second = live().getDialog();
        assertTrue(second.isShowing());
        XDLive.closeXDLive();
        // Open and close with no idle in between: nothing shows and no event is reported.
        XDLive.openXDLive(game, "live-1");
        XDLive.closeXDLive();
        live();
        assertFalse(second.isShowing() || ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("open", "closed"), events);
    }

    @Test
    public void l2_invokeFuncAnswersFromThePage_withoutPageOrWithBadJsonFails() throws Exception {
        loggedIn();
        XDLive.openXDLive(game, "live-1");
        ShadowWebView page = shadowOf((WebView) live().getView());
        XDLive.invokeFunc(new JSONObject("{\"function\":\"getRoom\",\"unity_callback_id\":\"5\"}"), answers::add);
        // Idling runs the posted call into the page so the evaluated script can be read.
        live();
        assertEquals("XDLive.invoke({\"function\":\"getRoom\",\"unity_callback_id\":\"5\"})", page.getLastEvaluatedJavascript());
        // Stands in for the page's reply; the request's unity_callback_id is added to it.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"status\":0,\"room\":\"7\"}");
        assertEquals("{\"status\":0,\"room\":\"7\",\"unity_callback_id\":\"5\"}", answers.get(0).toString());

        XDLive.closeXDLive();
        XDLive.invokeFun("6", "{\"function\":\"getRoom\",\"unity_callback_id\":\"6\"}", answers::add);
        // The assertion expects the illegal-params answer for "7" ahead of the "live not open"
        // answer for "6", although "6" was sent first.
        XDLive.invokeFun("7", "{bad", answers::add);
        live();
        assertEquals(Arrays.asList("{\"unity_callback_id\":\"7\",\"status\":-1,\"msg\":\"illegal params\"}",
                "{\"status\":-1,\"msg\":\"live not open\",\"unity_callback_id\":\"6\"}"), answers.subList(1, 3));
    }
}
