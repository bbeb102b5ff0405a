/*
 * Robolectric tests of the SDK's account screens: user center, exit alert, service and protocol
 * pages, and the login-entry layout. They drive the static XDSDK API and read results through
 * helpers imported from XDSDKTest, chiefly the shared events list, opened(), view(), await() and
 * idle(). Methods run in name order, so init0_ runs before the job and rule tests, while the SDK
 * has not yet been initialised. Several tests change static settings such as game type, hidden
 * entries, the Apple client id and the protocol URLs, and restore them in finally blocks so that
 * later tests start from the defaults.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDSDKTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.DimenUtil;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWebView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import stubserver.XdApi;

/** Jobs X4 user center, X6 exit, X10 service page, X11 protocol pages, X12 login entries; then the rules under them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XDAccountScreensTest {

    /** Gives the token of a TapTap player logged in. */
    static String tapLogin() {
        // Login finishes on the activity it opens; idling the main looper for one second lets its
        // delayed steps run.
        XDSDK.loginByTap();
        opened(XDViewActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "onLoginSucceed:" is 15 characters long, so substring(15) leaves only the token after
        // the prefix.
        String token = await("onLoginSucceed:").substring(15);
        // Events are cleared so that later assertions see only what happens after the login.
        events.clear();
        return token;
    }

    static void guestLogin() {
        XDSDK.loginByGuest();
        await("onLoginSucceed");
        events.clear();
    }

    static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    static View entry(Activity screen, Entry entry) {
        return screen.getWindow().getDecorView().findViewWithTag(entry);
    }

    /**
     * Idles first so that any pending dialog show has run. The result is the latest dialog, which
     * may be an older one if none was shown.
     */
    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that work the click posts has finished before the next check.
     */
    static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        idle();
    }

    /**
     * Reads the "url" extra of the most recently opened XDWebView.
     */
    static String openedUrl() {
        return opened(XDWebView.class).getIntent().getStringExtra("url");
    }

    static XDStartView loginScreen() {
        XDSDK.login();
        return opened(XDStartView.class);
    }

    /**
     * Closing the start screen cancels the login; the test waits for that event and clears it.
     */
    static void close(XDStartView start) {
        start.findViewById(Res.id("close")).performClick();
        await("onLoginCanceled");
        events.clear();
    }

    /**
     * Login-entry slots carry their Entry as the view tag, which is how the tests check which
     * entry sits in each slot.
     */
    static Object tag(Activity screen, String id) {
        return screen.findViewById(Res.id(id)).getTag();
    }

    /** Runs first (names sort before "job"): before init, no protocol page opens. */
    @Test
    public void init0_protocolPageBeforeInitFails() {
        // The shared callback is set so that the failure reaches the events list even though
        // play() has not run yet.
        XDSDK.setCallback(callback);
        XDSDK.openUserProtocol(0);
        idle();
        assertEquals(Arrays.asList("onProtocolOpenFailed: XDSDK NOT INIT"), events);
    }

    @Test
    public void job04_userCenterShowsPlayer_copyId_realName_service_logout() throws Exception {
        play();
        // With no player logged in, openUserCenter returns false and shows nothing.
        assertFalse(XDSDK.openUserCenter());
        String token = tapLogin();
        XDCore.setGameType(2); // a TapTap game's user center
        try {
            assertTrue(XDSDK.openUserCenter());
            opened(XDViewActivity.class);
            Dialog center = dialog();
            assertEquals("用户 ID：" + serverProfile(token).getString("xd_id"), text(center, "userId_tv"));
            assertEquals(serverProfile(token).getString("taptap_nickname"), text(center, "taptapName_tv"));
            click(center, "userId_tv");
            // Clicking the popup's content copies the ID; the clipboard then holds the label's
            // full text, prefix included.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(text(center, "userId_tv"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            click(center, "auth_btn");
            assertTrue(dialog() instanceof GameAuthDialog);
            dialog().dismiss();
            click(center, "contact_btn");
            assertTrue(openedUrl().endsWith("https://www.game-portal.example/service/"));

            click(center, "logout_btn");
            click(dialog(), "bt_alert_negative"); // "确定"
            await("onLogoutSucceed");
            assertFalse(XDSDK.isLoggedIn());
        } finally {
            // Resets the game type so that later tests get the default user center.
            XDCore.setGameType(0);
        }
    }

    @Test
    public void job06_exitAlertCallsConfirmOrCancel() {
        play();
        StringBuilder calls = new StringBuilder();
        ExitCallback exit = new ExitCallback() {
            public void onConfirm() {
                calls.append("confirm ");
            }

            public void onCancle() {
                calls.append("cancel ");
            }
        };
        XDSDK.exit(exit);
        assertEquals("是否确定退出？", text(dialog(), "tv_alert_content"));
        click(dialog(), "bt_alert_negative");
        XDSDK.exit(exit);
        click(dialog(), "bt_alert_positive");
        assertEquals("cancel confirm ", calls.toString());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void job10_servicePageOpensWithAutoLogin_guestIsOfferedUpgrade() {
        play();
        tapLogin();
        // Up to 300 rounds of idle and sleep; the bound fails the test instead of hanging if the
        // URL never arrives.
        for (int i = 0; i < 300 && XDLoginService.AUTOLOGINURL.isEmpty(); i++) {
            idle(); // the player's auto-login URL arrives after the login
            sleep();
        }
        XDSDK.openReport();
        String url = openedUrl();
        assertTrue(url, url.startsWith("https://www.gamesvc.example/users/auto_login?ticket="));
        // The redirect is SERVICE_URL followed by the app config's kf_app value.
        assertTrue(url, url.endsWith("&redirect=" + XDCore.SERVICE_URL + XdApi.app(APP).optString("kf_app")));
        XDSDK.logout();
        await("onLogoutSucceed");

        guestLogin();
        XDSDK.openReport();
        assertTrue(text(dialog(), "tv_alert_content").startsWith("当前为游客账号"));
        click(dialog(), "bt_alert_positive"); // "现在就去"
        // The -1 default makes the check fail if the bind page was opened without an action extra.
        assertEquals(XDViewActivity.SHOW_BIND, opened(XDViewActivity.class).getIntent().getIntExtra("action", -1));
    }

    @Test
    public void job11_protocolPagesOpen() {
        play();
        String[] names = {"user_protocol", "game_protocol", "privacy_protocol"};
        // The types 0 to 2 index the names array; each opens the matching privacy_agreement URL
        // and adds one success event.
        for (int type = 0; type < 3; type++) {
            XDSDK.openUserProtocol(type);
            assertEquals(XdApi.app(APP).optJSONObject("privacy_agreement").optString(names[type]), openedUrl());
        }
        assertEquals(Arrays.asList("onProtocolOpenSucceed", "onProtocolOpenSucceed", "onProtocolOpenSucceed"), events);
    }

    /** Hidden entries leave the screen; three entries put the third in the bottom slot; the XD account alone opens its page. */
    @Test
    public void job12_hiddenEntriesLeaveTheLoginScreen_showVC() {
        play();
        XDSDK.hideWX();
        XDSDK.hideQQ();
        XDSDK.hideTapTap();
        try {
            XDStartView start = loginScreen();
            // With three entries hidden, the two left fill the first two slots and Apple takes the
            // bottom slot.
            assertEquals(Entry.ZENLELIX, tag(start, "login_entry_first"));
            assertEquals(Entry.GUEST, tag(start, "login_entry_second"));
            assertEquals(Entry.APPLE, tag(start, "login_entry_bottom"));
            assertEquals(null, entry(start, Entry.QQ));
            close(start);

            XDSDK.hideGuest();
            XDSDK.hideApple();
            // Once only the XD account remains, the login screen opens its page directly instead
            // of the entry row.
            XDSDK.showVC();
            loginScreen();
            opened(XDViewActivity.class);
            assertTrue(view(dialog(), "verycd").isShown()); // the bottom button, out of the hidden row
        } finally {
            // setLoginEntries(null) brings the hidden entries back, and setHideVC(true) undoes
            // showVC.
            XDSDK.setLoginEntries(null);
            XDPlatform.getInstance().setHideVC(true);
        }
    }

    @Test
    public void job12_startScreenLegalLinkOpensPrivacyPage() {
        play();
        loginScreen().findViewById(Res.id("legal_info")).performClick();
        assertEquals("https://www.sdk-vendor.example/privacy", openedUrl());
    }

    /** The plain user center: a guest can upgrade and is warned at logout; a player has the service centre. */
    @Test
    public void rule_userCenterOffersAGuestTheUpgrade_playerGetsServiceCentre() throws Exception {
        play();
        guestLogin();
        XDSDK.openUserCenter();
        opened(XDViewActivity.class);
        Dialog center = dialog();
        click(center, "upgradeAcount");
        // The upgrade button opens the bind page, whose first slot is Entry.WECHAT; back returns
        // to the center.
        assertEquals(Entry.WECHAT, view(center, "bind_entry_first").getTag()); // the bind page
        click(center, "back");
        click(center, "logoutButton");
        assertTrue(text(dialog(), "tv_alert_content").startsWith("您现在使用的是游客账号"));
        click(dialog(), "bt_alert_negative"); // "继续退出"
        await("onLogoutSucceed");

        String token = tapLogin();
        XDSDK.openUserCenter();
        opened(XDViewActivity.class);
        center = dialog();
        // For a logged-in non-guest the upgrade button is GONE.
        assertEquals(View.GONE, view(center, "upgradeAcount").getVisibility());
        assertEquals(serverProfile(token).getString("name"), text(center, "username"));
        click(center, "service");
        XDWebView service = opened(XDWebView.class);
        assertEquals("客服中心", ((TextView) service.findViewById(Res.id("xd_service_title"))).getText().toString());
    }

    /** A type with no page, or a page with no URL, gives onProtocolOpenFailed. */
    @Test
    public void rule_protocolPageWithoutUrlFails() {
        play();
        String game = XDCore.getGameProtocol();
        // Type 1 now has an empty URL and type 3 is outside the three types, yet both fail with
        // the same message.
        XDCore.setGameProtocol("");
        try {
            XDSDK.openUserProtocol(1);
            XDSDK.openUserProtocol(3);
            idle();
            assertEquals(Arrays.asList("onProtocolOpenFailed: invalid protocol url", "onProtocolOpenFailed: invalid protocol url"), events);
        } finally {
            XDCore.setGameProtocol(game);
        }
    }

    /**
     * With no order set, the entries keep the default order and five slots (Apple, the sixth, drops out);
     * setLoginEntries(null) brings hidden ones back; unknown and repeated names are ignored; Apple needs a
     * client id; a TapTap game offers TapTap alone.
     */
    @Test
    public void rule_loginEntryResolution() {
        play();
        String apple = XDCore.getAppleClientId();
        XDSDK.hideWX();
        XDSDK.hideGuest();
        // Resets after the two hides, so all five default entries fill the five slots.
        XDSDK.setLoginEntries(null);
        try {
            XDStartView start = loginScreen();
            String[] slots = {"login_entry_first", "login_entry_second", "login_entry_third", "login_entry_fourth", "login_entry_fifth"};
            Entry[] expected = {Entry.WECHAT, Entry.QQ, Entry.ZENLELIX, Entry.TAPTAP, Entry.GUEST};
            for (int i = 0; i < slots.length; i++) {
                assertEquals(expected[i], tag(start, slots[i]));
            }
            assertEquals(null, entry(start, Entry.APPLE));
            close(start);

            // Apple drops out because its client id is empty, the repeated QQ_LOGIN counts once
            // and FB_LOGIN is ignored; ZENLELIX still takes the second slot though the list does
            // not name it.
            XDSDK.setLoginEntries(new String[]{"APPLE_LOGIN", "QQ_LOGIN", "QQ_LOGIN", "FB_LOGIN"});
            XDCore.setAppleClientId("");
            start = loginScreen();
            assertEquals(Entry.QQ, tag(start, "login_entry_first"));
            assertEquals(Entry.ZENLELIX, tag(start, "login_entry_second"));
            assertEquals(null, entry(start, Entry.APPLE));
            close(start);

            XDCore.setGameType(2);
            start = loginScreen();
            // Game type 2 shows the TAPTAP entry alone in the center slot and hides the bottom
            // layout.
            assertEquals(Entry.TAPTAP, tag(start, "login_entry_center"));
            assertEquals(null, entry(start, Entry.QQ));
            assertEquals(View.GONE, start.findViewById(Res.id("bottom_layout")).getVisibility());
            close(start);
        } finally {
            XDCore.setGameType(0);
            XDCore.setAppleClientId(apple);
            XDSDK.setLoginEntries(null);
        }
    }

    /** QQ logs in through the QQ app, or through the web login page after setQQWeb. */
    @Test
    public void rule_qqEntryPicksAppOrWebLogin() {
        play();
        entry(loginScreen(), Entry.QQ).performClick();
        // The one-second idle lets the app-based QQ login complete without any web page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("onLoginSucceed");
        XDSDK.logout();
        await("onLogoutSucceed");

        XDSDK.setQQWeb();
        try {
            entry(loginScreen(), Entry.QQ).performClick();
            assertTrue(openedUrl().endsWith("https://www.sdk-vendor.example/oauth/sdk_qq_login"));
        } finally {
            // Turns the web login back off so that later tests use the app login.
            XDPlatform.getInstance().setUseQQWeb(false);
        }
    }

    /** The report page's file chooser as older WebViews open it: a cancelled pick answers the page with no file. */
    @Test
    public void rule_reportPageFileChooserCancelledAnswersNoFile() throws Exception {
        play();
        tapLogin();
        XDSDK.openReport();
        XDWebView page = opened(XDWebView.class);
        WebChromeClient chrome = shadowOf((WebView) page.findViewById(Res.id("xd_web"))).getWebChromeClient();
        // Reflection reaches the one-argument openFileChooser that older WebViews call.
        Method legacy = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        legacy.setAccessible(true);
        // picked starts as Uri.EMPTY, so a final null proves the callback ran and was handed null.
        Uri[] picked = {Uri.EMPTY};
        legacy.invoke(chrome, (ValueCallback<Uri>) uri -> picked[0] = uri);
        // Delivers a cancelled result to the chooser activity the page started.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, picked[0]);
    }

    /** The views' dp helper gives the pixels of the screen density, as the rest of the SDK does. */
    @Test
    public void job04_dip2pxGivesThePixelsOfTheDensity() {
        play();
        // Both helpers must give the same pixel count for 100dp at the test density.
        assertEquals(DimenUtil.dip2px(game, 100), XDViewCore.dip2px(100));
    }

    /** The XD login page asked for while a player is logged in has nothing to show: its screen closes. */
    @Test
    public void job12_xdLoginPageWhileLoggedInCloses() {
        play();
        guestLogin();
        // A guest is logged in, so the XD login screen opens and finishes at once.
        XDCore.getInstance().loginWithXD();
        assertTrue(opened(XDViewActivity.class).isFinishing());
    }
}
