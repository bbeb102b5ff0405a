package com.xd.xdsdk;

import static com.xd.xdsdk.XDSDKTest.await;
import static com.xd.xdsdk.XDSDKTest.callback;
import static com.xd.xdsdk.XDSDKTest.events;
import static com.xd.xdsdk.XDSDKTest.idle;
import static com.xd.xdsdk.XDSDKTest.opened;
import static com.xd.xdsdk.XDSDKTest.play;
import static com.xd.xdsdk.XDSDKTest.serverProfile;
import static com.xd.xdsdk.XDSDKTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import stubserver.XdApi;

/** Jobs X4 user center, X6 exit, X10 service page, X11 protocol pages, X12 login entries; then the rules under them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XDAccountScreensTest {

    /** Logs a TapTap player in (no login screen); gives the token. */
    static String tapLogin() {
        XDSDK.loginByTap();
        opened(XDViewActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String token = await("onLoginSucceed:").substring(15);
        events.clear();
        return token;
    }

    static void guestLogin() {
        XDSDK.loginByGuest();
        await("onLoginSucceed");
        events.clear();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        idle();
    }

    static String openedUrl() {
        return opened(XDWebView.class).getIntent().getStringExtra("url");
    }

    static XDStartView loginScreen() {
        XDSDK.login();
        return opened(XDStartView.class);
    }

    static Object tag(Activity screen, String id) {
        return screen.findViewById(Res.id(id)).getTag();
    }

    /** Runs first (names sort before "job"): before init, no protocol page opens. */
    @Test
    public void init0_protocolPageBeforeInitFails() {
        XDSDK.setCallback(callback);
        XDSDK.openUserProtocol(0);
        idle();
        assertEquals(Arrays.asList("onProtocolOpenFailed: XDSDK NOT INIT"), events);
    }

    @Test
    public void job04_userCenterShowsPlayer_copyId_realName_service_logout() throws Exception {
        play();
        assertFalse(XDSDK.openUserCenter());
        String token = tapLogin();
        XDCore.setGameType(2); // a TapTap game's user center
        try {
            assertTrue(XDSDK.openUserCenter());
            opened(XDViewActivity.class);
            Dialog center = dialog();
            TextView id = (TextView) view(center, "userId_tv");
            assertEquals("用户 ID：" + serverProfile(token).getString("xd_id"), id.getText().toString());
            assertEquals(serverProfile(token).getString("taptap_nickname"), ((TextView) view(center, "taptapName_tv")).getText().toString());
            id.performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(id.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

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
            XDCore.setGameType(0);
        }
    }

    @Test
    public void job06_exitAlertCallsConfirmOrCancel() {
        play();
        StringBuilder calls = new StringBuilder();
        ExitCallback exit = new ExitCallback() {
            @Override
            public void onConfirm() {
                calls.append("confirm ");
            }

            @Override
            public void onCancle() {
                calls.append("cancel ");
            }
        };
        XDSDK.exit(exit);
        assertEquals("是否确定退出？", ((TextView) view(dialog(), "tv_alert_content")).getText().toString());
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
        for (int i = 0; i < 300 && XDLoginService.AUTOLOGINURL.isEmpty(); i++) {
            idle(); // the player's auto-login URL arrives after the login
            XDSDKTest.sleep();
        }
        XDSDK.openReport();
        String url = openedUrl();
        assertTrue(url, url.startsWith("https://www.gamesvc.example/users/auto_login?ticket="));
        assertTrue(url, url.endsWith("&redirect=" + XDCore.SERVICE_URL + XdApi.app(XDSDKTest.APP).optString("kf_app")));
        XDSDK.logout();
        await("onLogoutSucceed");

        guestLogin();
        XDSDK.openReport();
        assertTrue(((TextView) view(dialog(), "tv_alert_content")).getText().toString().startsWith("当前为游客账号"));
        click(dialog(), "bt_alert_positive"); // "现在就去"
        assertEquals(XDViewActivity.SHOW_BIND, opened(XDViewActivity.class).getIntent().getIntExtra("action", -1));
    }

    @Test
    public void job11_protocolPagesOpen() {
        play();
        String[] names = {"user_protocol", "game_protocol", "privacy_protocol"};
        for (int type = 0; type < 3; type++) {
            XDSDK.openUserProtocol(type);
            assertEquals(XdApi.app(XDSDKTest.APP).optJSONObject("privacy_agreement").optString(names[type]), openedUrl());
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
            assertEquals(Entry.ZENLELIX, tag(start, "login_entry_first"));
            assertEquals(Entry.GUEST, tag(start, "login_entry_second"));
            assertEquals(Entry.APPLE, tag(start, "login_entry_bottom"));
            assertEquals(null, start.getWindow().getDecorView().findViewWithTag(Entry.QQ));
            start.findViewById(Res.id("close")).performClick();
            await("onLoginCanceled");

            XDSDK.hideGuest();
            XDSDK.hideApple();
            XDSDK.showVC();
            loginScreen();
            opened(XDViewActivity.class);
            Dialog page = dialog();
            assertEquals(View.VISIBLE, view(page, "verycdLogin").getVisibility());
            assertEquals(View.GONE, view(page, "weixinLogin").getVisibility());
            System.out.println("EVENTS12 " + events);
        } finally {
            XDSDK.setLoginEntries(null);
            XDPlatform.getInstance().setHideVC(true);
        }
    }
}
