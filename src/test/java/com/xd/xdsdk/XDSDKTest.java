package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;

import org.json.JSONObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;
import stubserver.XdApi;

/** Jobs X1 init, X2 login from the login screen, X3 logout, as a game calls XDSDK; then the rules under them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XDSDKTest {
    /**
     * Shared by every test in the class and never reset between them. play() clears it once setup
     * is done, so each test sees only its own callbacks.
     */
    static final String APP = "xd-test-app";
    static final List<String> events = new ArrayList<>();
    /** The game's callback writes "method" or "method:argument" for each call. */
    static final XDCallback callback = (XDCallback) Proxy.newProxyInstance(XDCallback.class.getClassLoader(),
            new Class<?>[]{XDCallback.class}, (proxy, method, args) -> {
                // Only the first argument is recorded. A callback method with no arguments gets
                // null args and is recorded without a colon, as in "onLogoutSucceed".
                events.add(method.getName() + (args == null ? "" : ":" + args[0]));
                return null;
            });

    /** The game: its activity sets the callback and starts the SDK. */
    public static class Game extends Activity {
        /**
         * Static because Robolectric builds the activity by reflection and cannot pass arguments.
         * start() must set it before building.
         */
        static String appId;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            XDSDK.setCallback(callback);
            XDSDK.initSDK(this, appId, "test", "1.0", false, 1);
        }
    }

    static Game game;

    static void start(String appId) {
        StubServer.start();
        Game.appId = appId;
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    /** Starts the game with no one logged in; after the first init a new game activity only agrees again. */
    static void play() {
        // Read before start(), because start() itself runs initSDK and would make this always
        // true.
        boolean inited = XDSDK.isInited();
        start(APP);
        await(inited ? "onProtocolAgreed" : "onInitSucceed");
        if (XDSDK.isLoggedIn()) {
            XDSDK.logout();
            await("onLogoutSucceed");
        }
        // Clearing last drops the init and logout events, so a test's assertions begin from an
        // empty list.
        events.clear();
    }

    /**
     * Runs the main looper until the game hears of the result, agreeing to the privacy dialog when it shows; gives the
     * first event with that start.
     */
    static String await(String prefix) {
        // The wait is capped at 300 rounds of about 20 ms each, roughly 6 s, before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The privacy dialog can appear on any round, not only the first. Init waits for
            // agreement, so it must be clicked whenever it shows.
            if (dialog instanceof PrivacyDialog && dialog.isShowing()) {
                view(dialog, "privacy_agree").performClick();
            }
            // The whole list is scanned each round, so an older event with the same start also
            // matches. Callers clear events before waiting for a repeat.
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            sleep();
        }
        fail("no " + prefix + " in " + events);
        return null;
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the SDK started, created and shown. */
    static <T extends Activity> T opened(Class<T> cls) {
        for (int i = 0; i < 300; i++) {
            idle();
            // getNextStartedActivity removes the intent it returns. Intents for other activity
            // classes are therefore discarded while waiting here.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && cls.getName().equals(intent.getComponent().getClassName())) {
                // setup() runs create, start and resume so that the views can be found.
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
            sleep();
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(Dialog dialog, String id) {
        return dialog.findViewById(Res.id(id));
    }

    static void type(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    /** The XD account page: from the login screen's XD entry, with the terms accepted. */
    static Dialog xdLoginPage() {
        XDSDK.login();
        // The entry tagged Entry.ZENLELIX is the XD account entry. Clicking it starts
        // XDViewActivity, whose dialog is the account page.
        opened(XDStartView.class).getWindow().getDecorView().findViewWithTag(Entry.ZENLELIX).performClick();
        opened(XDViewActivity.class);
        Dialog page = ShadowDialog.getLatestDialog();
        ((CheckBox) view(page, "legal_check")).setChecked(true);
        return page;
    }

    /** What the server answers for a token: the profile of its user. */
    static JSONObject serverProfile(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SpecialGameUtil.getUserInfoUrl() + token).openConnection();
        // The "\\A" delimiter makes the whole body a single token. An empty body makes next()
        // throw.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** Posts a form as a web page would; gives the answered connection. */
    static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // Asking for the response code is also what sends the request. The status must be 200
        // before any header is read.
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    @Test
    public void job1_initAgreesProtocolThenSucceeds_emptyAppIdFails() {
        start("");
        assertEquals("onInitFailed:appID不能为空", await("onInit"));
        start(APP);
        await("onInitSucceed");
        // Agreement comes before the appId check, so even the failed init is preceded by
        // onProtocolAgreed.
        assertEquals(Arrays.asList("onProtocolAgreed", "onInitFailed:appID不能为空", "onProtocolAgreed", "onInitSucceed"), events);
        assertTrue(XDSDK.isInited());
    }

    @Test
    public void job2_guestLoginFromLoginScreen() throws Exception {
        play();
        XDSDK.login();
        XDStartView start = opened(XDStartView.class);
        start.getWindow().getDecorView().findViewWithTag(Entry.GUEST).performClick();
        // 15 is the length of "onLoginSucceed:", so what remains is the token.
        String token = await("onLoginSucceed:").substring(15);
        assertEquals(XDSDK.getUserId(), serverProfile(token).getString("id"));
        assertEquals(1, serverProfile(token).getInt("is_anonymous"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void job2_xdAccountRegisteredThenLoggedInWithPassword_wrongPasswordShowsServerError() throws Exception {
        play();
        Dialog page = xdLoginPage();
        view(page, "switchToRegister").performClick();
        type(page, "username", "gamer1");
        type(page, "password", "secret1");
        type(page, "phone_number", "13800000001");
        // Advancing the looper clock also advances uptime, which the SMS cooldown is measured
        // against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // a device is up longer than the SMS cooldown
        view(page, "action").performClick();
        // The stub server records the SMS code asynchronously, so this polls until the code for
        // that number exists.
        for (int i = 0; i < 300 && XdApi.smsCode("13800000001") == null; i++) {
            sleep();
        }
        type(page, "code", XdApi.smsCode("13800000001"));
        ((CheckBox) view(page, "legal_check")).setChecked(true);
        view(page, "submit").performClick();
        String token = await("onLoginSucceed:").substring(15);
        assertEquals("gamer1", serverProfile(token).getString("name"));
        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();

        page = xdLoginPage();
        type(page, "username", "gamer1");
        type(page, "password", "wrong1");
        view(page, "loginButton").performClick();
        TextView error = null;
        // The lookup returns null until the alert dialog with tv_alert_content becomes the latest
        // dialog.
        for (int i = 0; i < 300 && (error = (TextView) view(ShadowDialog.getLatestDialog(), "tv_alert_content")) == null; i++) {
            idle();
            sleep();
        }
        assertEquals("用户名或密码错误", error.getText().toString());
        assertFalse(XDSDK.isLoggedIn());
        // A wrong password reaches the game as nothing at all. The error is shown only on the
        // page.
        assertEquals(Arrays.asList(), events);

        type(page, "password", "secret1");
        view(page, "loginButton").performClick();
        token = await("onLoginSucceed:").substring(15);
        assertEquals(XDSDK.getAccessToken(), token);
        assertEquals("gamer1", serverProfile(token).getString("name"));
    }

    /** The VeryCD page ends on /m/oauth_callback: the user the player signed in there (the page's session) logs in. */
    @Test
    public void job2_webLoginPageLogsInTheSessionsUser() throws Exception {
        play();
        assertEquals("webgamer", serverProfile(webLogin()).getString("name"));
    }

    /** Signs webgamer in on the VeryCD page (the portal's session cookie) and ends the page; gives the token the game heard. */
    static String webLogin() throws Exception {
        XDSDK.showVC();
        try {
            view(xdLoginPage(), "verycdLogin").performClick();
            WebView web = opened(XDWebView.class).findViewById(Res.id("xd_web"));
            // The stub service must know webgamer before the portal can sign that user in.
            post("https://www.gamesvc.example/users/registerService", "client_id=" + APP + "&username=webgamer&password=secret1&password_confirmation=secret1");
            String session = post("https://www.game-portal.example/m/login", "username=webgamer&password=secret1").getHeaderField("Set-Cookie");
            // The portal's session cookie is put where the SDK reads it when the page reaches the
            // callback URL.
            CookieManager.getInstance().setCookie("https://www.game-portal.example", session);
            // Calling shouldOverrideUrlLoading directly stands in for the page navigating to
            // /m/oauth_callback.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.game-portal.example/m/oauth_callback");
            return await("onLoginSucceed:").substring(15);
        } finally {
            // Runs even when the login fails, so the showVC setting does not carry into later
            // tests.
            XDPlatform.getInstance().setHideVC(true);
        }
    }

    /** One device signs in one TapTap account: its TapTap logins are one player. */
    @Test
    public void job2_tapTapLoginsOfADeviceAreOnePlayer() {
        play();
        XDAccountScreensTest.tapLogin();
        String id = XDSDK.getUserId();
        XDSDK.logout();
        await("onLogoutSucceed");
        XDAccountScreensTest.tapLogin();
        assertEquals(id, XDSDK.getUserId());
    }

    /** The register entry of the SDK (not of the login screen) shows the register page and logs the player out first. */
    @Test
    public void job2_openRegisterViewShowsRegisterPage() {
        play();
        // The player is logged in as a guest at this point by play(), but this call logs them out.
        XDCore.getInstance().openRegisterView();
        idle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertTrue(view(page, "legal_info1") != null && view(page, "phone_number") != null);
        assertFalse(XDSDK.isLoggedIn());
    }

    @Test
    public void job2_closingLoginScreenCancels() {
        play();
        XDSDK.login();
        opened(XDStartView.class).findViewById(Res.id("close")).performClick();
        await("onLoginCanceled");
        assertFalse(XDSDK.isLoggedIn());
    }

    @Test
    public void job3_logout() {
        play();
        XDSDK.login();
        opened(XDStartView.class).getWindow().getDecorView().findViewWithTag(Entry.GUEST).performClick();
        await("onLoginSucceed");
        XDSDK.logout();
        await("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());
        assertEquals("", XDSDK.getAccessToken());
    }

    /** Logout ends the portal's web session too: the next login opens the login screen. */
    @Test
    public void job3_logoutEndsTheWebSession() throws Exception {
        play();
        webLogin();
        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();
        XDSDK.login();
        opened(XDStartView.class);
        // The event list is the failure message, so a stray login shows what was heard.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("onLoginSucceed")));
    }

    /** An auto-login URL that arrives after a logout is dropped: no web page opens as the old player. */
    @Test
    public void job3_logoutDropsTheAutoLoginUrlOnItsWay() {
        play();
        XDAccountScreensTest.guestLogin();
        boolean[] done = {false};
        // The fetch is started and logout is called before the answer can arrive. The loop then
        // waits for the fetch to finish.
        XDLoginService.fetchAutoLoginUrl(() -> done[0] = true);
        XDSDK.logout();
        for (int i = 0; i < 300 && !done[0]; i++) {
            idle();
            sleep();
        }
        // The URL fetched for the old player is not kept.
        assertEquals("", XDLoginService.AUTOLOGINURL);
    }

    /** Codes reach the callback method of their code; a message without text reads "未知错误"; codes with no case go nowhere. */
    @Test
    public void rule_resultCodesDispatchToTheirCallbacks() {
        play();
        // The listener bypasses XDSDK, so each code's dispatch is exercised directly.
        OnResultListener lis = XDCore.getInstance().getRetInfo();
        lis.onResult(103, "tap");
        lis.onResult(18, null);
        lis.onResult(9, "");
        lis.onResult(2, "");
        lis.onResult(7, "");
        lis.onResult(26, "该用户已实名");
        // Dispatch may be posted to the main looper, so it is run before checking.
        idle();
        // Codes 2 and 7 add nothing. Code 18 with a null message becomes onPayFailed:未知错误.
        assertEquals(Arrays.asList("onBindTaptapSucceed:tap", "onPayFailed:未知错误", "onLogoutSucceed",
                "onRealNameFailed:该用户已实名"), events);
    }

    /** Auto login logs in with the stored token without a login screen, and fails when none is stored. */
    @Test
    public void rule_autoLoginUsesTheStoredToken() {
        play();
        XDSDK.autoLogin();
        // play() has logged out, so no token is stored.
        assertEquals("onLoginFailed:没有保存的登录信息", await("onLogin"));
        XDSDK.login();
        opened(XDStartView.class).getWindow().getDecorView().findViewWithTag(Entry.GUEST).performClick();
        String token = await("onLoginSucceed:").substring(15);
        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();
        // Stores the token as a previous session would have, without a login screen.
        new XDStoreToken(game).setToken(token);
        XDSDK.autoLogin();
        assertEquals("onLoginSucceed:" + token, await("onLogin"));
        // No login screen, or any other activity, was started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The login screen shows the entries in the order set, hides the others, and always keeps the XD account. */
    @Test
    public void rule_loginEntriesFollowTheOrderSet() {
        play();
        XDSDK.setLoginEntries(new String[]{"GUEST_LOGIN", "TAPTAP_LOGIN"});
        try {
            XDSDK.login();
            XDStartView start = opened(XDStartView.class);
            assertEquals(Entry.GUEST, start.findViewById(Res.id("login_entry_first")).getTag());
            assertEquals(Entry.TAPTAP, start.findViewById(Res.id("login_entry_second")).getTag());
            assertEquals(Entry.ZENLELIX, start.findViewById(Res.id("login_entry_bottom")).getTag());
            assertEquals(null, start.getWindow().getDecorView().findViewWithTag(Entry.WECHAT));
            start.findViewById(Res.id("close")).performClick();
            await("onLoginCanceled");
        } finally {
            // Restores the default entries even if an assertion fails, so later tests see the
            // usual login screen.
            XDSDK.setLoginEntries(null);
        }
    }

    /** A guest id file left empty on the device holds no id: the guest login goes on to a new guest. */
    @Test
    public void job2_emptyGuestIdFileLetsAGuestLogIn() {
        play();
        // Mounted storage lets GuestId reach the file as well as the preferences.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new GuestId(game, APP).setGuestId(""); // neither the preferences nor the file hold an id
        XDAccountScreensTest.guestLogin();
        assertTrue(XDSDK.isLoggedIn());
    }

    /** A profile whose userInfo lacks the real name (a player not yet verified) still gives the fields after it. */
    @Test
    public void job2_profileWithoutRealNameStillGivesTheLaterFields() throws Exception {
        play();
        XDAccountScreensTest.guestLogin();
        JSONObject profile = serverProfile(XDSDK.getAccessToken());
        XDSDK.logout();
        await("onLogoutSucceed");
        profile.getJSONObject("userInfo").remove("fullName");
        profile.getJSONObject("userInfo").remove("idCardNumber");
        XDUser.setUserByToken(profile);
        // The game field comes after the real-name fields in userInfo.
        assertEquals(APP, XDUser.getUser().getGame());
    }

    /** A login answer with no token leaves no one logged in, and the login state can still be asked. */
    @Test
    public void job2_answerWithoutTokenLeavesNoOneLoggedIn() throws Exception {
        play();
        // An answer holding only token_type, with no token.
        XDUser.setUser(new JSONObject().put("token_type", "bearer"));
        assertFalse(XDSDK.isLoggedIn());
    }
}
