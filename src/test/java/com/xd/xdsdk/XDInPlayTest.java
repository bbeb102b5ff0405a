/*
 * Robolectric tests that drive the SDK's in-play features from a running game: role and level
 * reports, the token and account services (called directly and through the ISC service manager),
 * WeChat share requests, and the tap sequence that sends diagnostics. Each test starts with
 * play(), which brings up the stub server and the SDK at most once per process and then clears the
 * shared results list. Listener answers are stored in results as "code message" strings, and
 * next() takes them off in arrival order. WeChat traffic is captured by a reflective proxy placed
 * in front of the helper's static API, which writes into the static sent and answers lists.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDSDKTest.await;
import static com.xd.xdsdk.XDSDKTest.idle;
import static com.xd.xdsdk.XDSDKTest.opened;
import static com.xd.xdsdk.XDSDKTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.Observable;
import com.tds.moment.TapTapMomentSdk;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.share.XDWXShare;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.XdApi;

/** Jobs X13 role reporting, X15 services for other SDKs, X16 WeChat share, X17 diagnostics; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class XDInPlayTest {
    /**
     * Static, so it lasts across tests in the process. next() splits each entry at its first
     * space, and play() empties the list so a test never reads a previous test's answers.
     */
    static final List<String> results = new ArrayList<>();
    /**
     * Records every answer into results so that next() can check its code and return its message.
     */
    static final OnResultListener answer = (code, message) -> results.add(code + " " + message);

    /** The game of these tests starts the SDK with TapDB and Moment on (once a process), then plays as XDSDKTest's. */
    public static class InPlayGame extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // The callback is set before initSDK so that the init result reaches XDSDKTest's
            // events, which await("onInitSucceed") in play() waits for.
            XDSDK.setCallback(XDSDKTest.callback);
            XDSDK.initSDK(this, XDSDKTest.APP, "test", "1.0", true, 1, true);
        }
    }

    /**
     * Setup runs only while the SDK reports it is not inited, so later tests in the same process
     * reuse the running SDK and stub server. The per-test part is XDSDKTest.play().
     */
    static void play() throws Exception {
        if (!XDSDK.isInited()) {
            StubServer.start();
            // The TapDB app id must be in the app's config before the activity below calls
            // initSDK.
            XdApi.app(XDSDKTest.APP).put("tapdb_appid", "tapdb-" + XDSDKTest.APP);
            Robolectric.buildActivity(InPlayGame.class).setup();
            await("onInitSucceed");
        }
        XDSDKTest.play();
        // Cleared last, so answers produced during setup are never taken as this test's.
        results.clear();
    }

    /**
     * Moves the Robolectric clock forward and runs the main-looper tasks that fall due within that
     * time, including delayed ones.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Opens the start view and clicks the entry tagged TAPTAP, then lets 600 ms of looper time
     * pass for delayed steps. substring(15) drops the 15-character prefix "onLoginSucceed:", and
     * the rest is returned as the login token.
     */
    static String tapLogin() {
        XDSDK.login();
        opened(XDStartView.class).getWindow().getDecorView().findViewWithTag(Entry.TAPTAP).performClick();
        idleFor(600);
        return await("onLoginSucceed:").substring(15);
    }

    /** The next result a listener got: its message, after checking its code. */
    static String next(int code) {
        // Allows up to 300 rounds of idle and sleep, so an answer posted from another thread or a
        // queued task has time to arrive. If none arrives the test fails.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            idle();
            sleep();
        }
        if (results.isEmpty()) {
            fail("no result");
        }
        // Results are consumed first in, first out. For example, "0 {...}" splits into the code
        // "0" and the JSON text.
        String result = results.remove(0);
        // The whole entry serves as the failure message, so a wrong code shows what came back. The
        // split limit of 2 keeps any spaces inside the message.
        assertEquals(result, String.valueOf(code), result.split(" ", 2)[0]);
        return result.split(" ", 2)[1];
    }

    /**
     * Keeps only INFO-level messages that ShadowLog captured for the tag, in logging order.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.INFO) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void job13_roleLevelAndServerReachXDUserTapDBAndTapFriends() throws Exception {
        play();
        String token = tapLogin();
        XDSDK.setRole("r1", "Hero", "https://www.xd.com/r1.png", "s1");
        assertEquals(Arrays.asList("r1", "Hero", "https://www.xd.com/r1.png"),
                Arrays.asList(XDUser.getUser().getRoleId(), XDUser.getUser().getRoleName(), XDUser.getUser().getRoleAvatarUrl()));
        XDSDK.setLevel(12);
        XDSDK.setServer("s1");
        // After clearRole the user has no role id, although the role was set above.
        XDSDK.clearRole();
        assertNull(XDUser.getUser().getRoleId());
        // The reports to TapDB and TapFriends are visible here only as their log lines.
        // containsAll ignores the order of the lines and any extra lines.
        assertTrue(logs("TapDB").containsAll(Arrays.asList("level 12", "server s1")));
        // The online line holds the login token followed by the role id, name, avatar URL and
        // server. The offline line names the role that was cleared.
        assertTrue(logs("TapFriends").containsAll(Arrays.asList("online " + token + " r1 Hero https://www.xd.com/r1.png s1", "offline r1")));
    }

    @Test
    public void job15_tapServicesAnswerFromTheServer_directAndThroughIsc() throws Exception {
        play();
        tapLogin();
        // Every token answer below must carry this TapTap id as its kid.
        String kid = XDUser.getUser().getTaptap_id();
        XDSDK.getCurrentTapToken(false, answer);
        // This token object is what validateTapToken and bindTapAccount receive next.
        JSONObject token = new JSONObject(next(0));
        assertEquals(kid, token.getString("kid"));
        XDSDK.getCurrentUserInfo(answer);
        assertTrue(new JSONObject(next(0)).has("encrypted_data"));
        XDSDK.validateTapToken(token, answer);
        assertTrue(new JSONObject(next(0)).getBoolean("is_bind"));
        XDSDK.bindTapAccount(token, answer);
        assertEquals(kid, new JSONObject(next(0)).getString("taptap_id"));

        // getTapToken opens an XDViewActivity and answers only after a delayed step. The test
        // therefore waits for the activity and runs 600 ms of looper time before reading the
        // answer.
        XDSDK.getTapToken(answer);
        opened(XDViewActivity.class);
        idleFor(600);
        String fresh = new JSONObject(next(0)).getString("kid");
        XDSDK.openBindTapDialog(answer);
        opened(XDViewActivity.class);
        idleFor(600);
        String bound = new JSONObject(next(0)).getString("taptap_id");
        assertTrue(bound.equals(fresh) && bound.equals(XDUser.getUser().getTaptap_id())); // the device's one TapTap account

        ((Observable<String>) IscServiceManager.service("IscXDSDKService").method("getCurrentTapToken").call(false))
                .subscribe(r -> results.add("0 " + r), e -> results.add("-1 " + e.getMessage()));
        // The ISC call returns an Observable. Its success and error paths are recorded in the same
        // "code message" form, so next() reads them like listener answers.
        assertEquals(bound, new JSONObject(next(0)).getString("kid"));
        ((Observable<String>) IscServiceManager.service("IscXDSDKService").method("getCurrentUserInfo").call())
                .subscribe(r -> results.add("0 " + r), e -> results.add("-1 " + e.getMessage()));
        // Through ISC the user info carries a user_info key, while the direct call's answer is
        // checked for encrypted_data.
        assertTrue(new JSONObject(next(0)).has("user_info"));

        // The moment SDK's callback also writes into results, so the appear event from
        // openUserMoment can be read with its own code.
        TapTapMomentSdk.setCallback((code, message) -> results.add(code + " " + message));
        IscServiceManager.service("IscXDSDKService").method("openUserMoment").call("{\"orientation\":1}", XDSDK.getUserId());
        // The appear message is "user " followed by the TapTap id bound above.
        assertEquals("user " + bound, next(TapTapMomentSdk.CALLBACK_CODE_MOMENT_APPEAR));
    }

    /**
     * Requests the proxy saw, in order. Each request's sendReq return value sits at the same index
     * in answers. Both lists are filled under the sent lock because shared() reads them from the
     * test thread while the SDK may send from another.
     */
    static final List<SendMessageToWX.Req> sent = new ArrayList<>();
    static final List<Object> answers = new ArrayList<>();

    /** Puts a recorder before WeChat's API: it notes each request and what the SDK's own sendReq answered. */
    static void recordWeChat() throws Exception {
        // wxApi is a static field, so get(null) and set(null, ...) read and replace the one
        // instance the SDK uses.
        Field api = WXAPIHelper.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        IWXAPI real = (IWXAPI) api.get(null);
        sent.clear();
        answers.clear();
        // A proxy from an earlier test stays in place, because it already writes into these
        // just-cleared lists. Wrapping it a second time would record every request twice.
        if (Proxy.isProxyClass(real.getClass())) {
            return;
        }
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            // Every call goes to the real API first and its answer is returned unchanged, so the
            // SDK behaves as it would without the recorder.
            Object answer = method.invoke(real, args);
            if (method.getName().equals("sendReq")) {
                synchronized (sent) {
                    sent.add((SendMessageToWX.Req) args[0]);
                    answers.add(answer);
                }
            }
            return answer;
        }));
    }

    /**
     * Shares, then waits up to 300 sleep rounds for exactly one new request. It checks that
     * sendReq answered false for that request and returns it.
     */
    static SendMessageToWX.Req shared(Map<String, String> share) {
        int before = sent.size();
        XDWXShare.shareToWX(share);
        for (int i = 0; i < 300 && sent.size() == before; i++) {
            sleep();
        }
        synchronized (sent) {
            assertEquals(before + 1, sent.size());
            assertEquals(false, answers.get(before)); // no WeChat app here
            return sent.get(before);
        }
    }

    /**
     * Builds a share with fixed title "T", description "D" and scene TIMELINE, plus the type and
     * one content field. Tests add or remove fields from it to reach edge cases.
     */
    static Map<String, String> share(String type, String key, String value) {
        Map<String, String> share = new HashMap<>();
        share.put("title", "T");
        share.put("description", "D");
        share.put("scene", "TIMELINE");
        share.put("shareType", type);
        share.put(key, value);
        return share;
    }

    @Test
    public void job16_wechatShareHandsARequestOfEachTypeToWeChat() throws Exception {
        play();
        recordWeChat();
        // A real 4x4 PNG, so both the image path and the thumbnail path point to a file that
        // decodes.
        File image = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        SendMessageToWX.Req req = shared(share("TEXT", "text", "hello"));
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // The request's transaction id starts with the share type's text.
        assertTrue(req.transaction.startsWith("text"));
        Map<String, String> imageShare = share("IMAGE", "imageUrl", image.getPath());
        // Because the thumbnail path is the same decodable file, the request carries non-empty
        // thumbData.
        imageShare.put("thumbPath", image.getPath());
        req = shared(imageShare);
        assertEquals(image.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        assertTrue(req.message.thumbData.length > 0);
        req = shared(share("MUSIC", "musicUrl", "https://www.xd.com/m.mp3"));
        assertEquals("https://www.xd.com/m.mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);
        req = shared(share("VIDEO", "videoUrl", "https://www.xd.com/v.mp4"));
        assertEquals("https://www.xd.com/v.mp4", ((WXVideoObject) req.message.mediaObject).videoUrl);
        req = shared(share("WEB", "webpageUrl", "https://www.xd.com/"));
        assertEquals("https://www.xd.com/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Title and description are checked only on the last (web) request.
        assertEquals(Arrays.asList("T", "D"), Arrays.asList(req.message.title, req.message.description));
    }

    /** Logged out: only the Tap token answers (-1), directly and through ISC; the others and the bind dialog stay silent. */
    @Test
    public void rule_tapServicesWithNoOneLoggedIn() throws Exception {
        play();
        // Drains activity starts left over from setup, so the null check at the end sees only
        // starts made by the calls below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle();
        }
        XDSDK.getCurrentTapToken(true, answer);
        XDSDK.getCurrentUserInfo(answer);
        XDSDK.validateTapToken(new JSONObject().put("kid", "k"), answer);
        XDSDK.bindTapAccount(new JSONObject().put("kid", "k"), answer);
        XDSDK.openBindTapDialog(answer);
        ((Observable<String>) IscServiceManager.service("IscXDSDKService").method("getCurrentTapToken").call(true))
                .subscribe(r -> results.add("0 " + r), e -> results.add("-1 " + e.getMessage()));
        // One second of looper time lets any delayed answer or dialog arrive before results are
        // compared.
        idleFor(1000);
        // Exactly two entries: the direct getCurrentTapToken answer and the ISC one, both -1 "not
        // login".
        assertEquals(Arrays.asList("-1 not login", "-1 not login"), results);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A share without a scene throws on the caller's thread; an image share without an image sends nothing. */
    @Test
    public void rule_shareWithAMissingField() throws Exception {
        play();
        recordWeChat();
        Map<String, String> noScene = share("TEXT", "text", "hello");
        noScene.remove("scene");
        // The missing scene makes shareToWX throw NullPointerException on this thread, so fail()
        // is reached only if the call returns normally.
        try {
            XDWXShare.shareToWX(noScene);
            fail();
        } catch (NullPointerException expected) {
        }
        // An IMAGE share whose extra field is title, so it has no imageUrl. The text share after
        // it must then be the only request recorded.
        XDWXShare.shareToWX(share("IMAGE", "title", "T"));
        assertTrue(shared(share("TEXT", "text", "hello")).message.mediaObject instanceof WXTextObject);
        // Gives a late request from the image share time to appear before the count is checked.
        Thread.sleep(200);
        assertEquals(1, sent.size());
    }

    /** A thumbnail file that is no image fails the share through the callback, and nothing is sent. */
    @Test
    public void rule_shareWithAThumbnailThatIsNoImageFails() throws Exception {
        play();
        recordWeChat();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: data that is no image decodes to null
        File notImage = File.createTempFile("thumb", ".png");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("not an image".getBytes());
        }
        Map<String, String> web = share("WEB", "webpageUrl", "https://www.xd.com/");
        web.put("thumbPath", notImage.getPath());
        // Successes are recorded as "0 " and failures as "-1 error" so that next(-1) can read the
        // failure. The callback is reset to null in finally because it is set through a static
        // setter and would otherwise reach later tests.
        XDWXShare.setWXShareCallBack(new XDWXShare.XDWXShareCallback() {
            @Override public void onWXShareSucceed() { results.add("0 "); }
            @Override public void onWXShareFailed(String error) { results.add("-1 " + error); }
        });
        try {
            XDWXShare.shareToWX(web);
            // The failure text names the thumbnail path that did not decode.
            assertTrue(next(-1).contains(notImage.getPath()));
            assertEquals(0, sent.size());
        } finally {
            XDWXShare.setWXShareCallBack(null);
        }
    }

    @Test
    public void job17_tenTapsOnVersionSendDiagnosticsAndToast() throws Exception {
        play();
        XDSDK.login();
        XDStartView start = opened(XDStartView.class);
        View hint = start.findViewById(Res.id("hint_button"));
        // Five taps on the hint button show the SDK version in the version view. Five more make
        // ten, which sends diagnostics and shows a toast.
        for (int i = 0; i < 5; i++) {
            hint.performClick();
        }
        assertEquals(XDPlatform.getSDKVersion(), ((TextView) start.findViewById(Res.id("version"))).getText().toString());
        for (int i = 0; i < 5; i++) {
            hint.performClick();
        }
        // The toast can come after background work, so the loop polls up to 300 rounds until any
        // toast text exists.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            sleep();
        }
        assertEquals("成功发送诊断信息", ShadowToast.getTextOfLatestToast());
    }
}
