package com.xd.xdsdk;

import static com.xd.xdsdk.XDRealNameTest.shown;
import static com.xd.xdsdk.XDRealNameTest.until;
import static com.xd.xdsdk.XDSDKTest.await;
import static com.xd.xdsdk.XDSDKTest.events;
import static com.xd.xdsdk.XDSDKTest.idle;
import static com.xd.xdsdk.XDSDKTest.sleep;
import static com.xd.xdsdk.XDSDKTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taptap.antiaddiction.AntiAddictionKitTest;
import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.FcmApi;
import stubserver.XdApi;

/** Job X14, anti-addiction as com.xd joins the kit (with anti_addiction on in the game's config); then its rules. */
@RunWith(RobolectricTestRunner.class)
public class XDAntiAddictionTest {

    /**
     * Sets the stub server's clock before play() starts. anti_addiction is turned on in the app
     * config so the SDK joins the kit.
     */
    static void play(String beijingTime) throws Exception {
        FcmApi.setTime(AntiAddictionKitTest.beijing(beijingTime));
        XdApi.app(XDSDKTest.APP).put("anti_addiction", 1);
        XDSDKTest.play();
        new GuestId(XDSDKTest.game, XDSDKTest.APP).setGuestId(""); // each test's guest is a new device's
    }

    /** The tip AccountLimitTip shows now, or null. */
    static Dialog shownTip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts as a limit tip only while it is showing and has the tv_limit_content
        // view.
        return dialog != null && dialog.isShowing() && view(dialog, "tv_limit_content") != null ? dialog : null;
    }

    static Dialog tip() {
        // Polls up to 300 rounds of idle and sleep. On failure the message carries the events
        // collected so far.
        for (int i = 0; i < 300; i++) {
            idle();
            if (shownTip() != null) {
                return shownTip();
            }
            sleep();
        }
        throw new AssertionError("no limit tip; " + events);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Logs the device's guest in; the kit's entry tip, when one shows, is answered with its first button. */
    static String guestLogin(String entryTip) {
        for (int i = 0; i < 300 && AntiAddictionKit.getCurrentUser() != null; i++) {
            idle(); // the kit ends the last player's session on its own thread
            sleep();
        }
        events.clear();
        XDSDK.loginByGuest();
        if (entryTip != null) {
            Dialog tip = tip();
            assertEquals(entryTip, text(view(tip, "tv_limit_content")));
            view(tip, "bt_limit_positive").performClick();
        }
        // substring(15) removes the "onLoginSucceed:" prefix, leaving the token.
        return await("onLoginSucceed:").substring(15);
    }

    static String popText() {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup was shown or the latest one is dismissed.
        return pop == null || !pop.isShowing() ? null : text(pop.getContentView().findViewById(Res.id("tv_pop_count_content")));
    }

    @Test
    public void job14_kitAuthenticatesCountsWhileResumedWarnsAndEndsTheTrial() throws Exception {
        play("2026-03-10T12:00:00");
        guestLogin("您当前未登记实名信息，可体验游戏 60 分钟。");
        XDSDK.onResume(XDSDKTest.game);
        AntiAddictionKitTest.play(45 * 60);
        // 45 minutes into the 60-minute trial leaves 15.
        assertEquals("您的游戏体验时间还剩余 15 分钟，登记实名信息后可深度体验。", popText());
        XDSDK.onStop(XDSDKTest.game);
        idle();
        assertNull(popText());
        // These 10 minutes pass while stopped. The 14 after resume bring the counted time to 59,
        // so the user stays; 2 more pass 60 and end the trial.
        AntiAddictionKitTest.play(10 * 60);
        XDSDK.onResume(XDSDKTest.game);
        AntiAddictionKitTest.play(14 * 60);
        assertNotNull(AntiAddictionKit.getCurrentUser()); // the 10 stopped minutes were not counted
        AntiAddictionKitTest.play(2 * 60);
        Dialog tip = tip();
        assertEquals("您的游戏体验时间（60 分钟）已用完，登记实名信息后可继续游戏。", text(view(tip, "tv_limit_content")));
        // The kit drops its current user when the trial ends.
        assertNull(AntiAddictionKit.getCurrentUser());
        XDSDK.logout();
        await("onLogoutSucceed");
        idle();
        assertFalse(tip.isShowing());
    }

    /** A trial guest in play from 21:50 on that day; gives the quit tip at 22:00, when the night begins. */
    static Dialog nightQuitTip(String day) throws Exception {
        play(day + "T21:50:00");
        guestLogin("您当前未登记实名信息，可体验游戏 10 分钟。");
        XDSDK.onResume(XDSDKTest.game);
        // From 21:50, ten minutes and one second crosses 22:00. For the same reason the entry tip
        // offers only 10 minutes.
        AntiAddictionKitTest.play(10 * 60 + 1);
        return tip();
    }

    /** 确定 on the quit tip in play (the night begins) logs the player out; on the night's refusal at login it cancels the login. */
    @Test
    public void job14_limitTipsEndTheSession() throws Exception {
        view(nightQuitTip("2026-03-16"), "bt_limit_positive").performClick();
        await("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());
        events.clear();
        // Logging in again during the night shows the refusal, and confirming it cancels the login
        // and clears isLogining.
        XDSDK.loginByGuest();
        Dialog tip = tip();
        assertEquals("根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。", text(view(tip, "tv_limit_content")));
        view(tip, "bt_limit_positive").performClick();
        await("onLoginCanceled");
        assertFalse(XDPlatform.isLogining);
        assertFalse(XDSDK.isLoggedIn());
    }

    /** A trial guest who registers a minor's id from the quit tip in play (the night begins) is counted again: the night tip logs out. */
    @Test
    public void job14_realNameFromTheQuitTipInPlayCountsAgain() throws Exception {
        Dialog quit = nightQuitTip("2026-03-18");
        view(quit, "bt_limit_negative").performClick();
        XDRealNameTest.fillRealNameAndPhone(shown(RealNameAndPhoneDialog.class), "110101201601011234", "13800000142");
        // Waits until a new tip has replaced the quit tip that is still showing.
        until(() -> shownTip() != null && shownTip() != quit);
        Dialog tip = tip();
        assertEquals("您今日已累计游戏 0 分钟。根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。", text(view(tip, "tv_limit_content")));
        view(tip, "bt_limit_positive").performClick();
        await("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());
    }

    /** A guest who registers an adult id from the entry tip's 实名登记 plays on past the trial's 60 minutes. */
    @Test
    public void job14_realNameAtEntryEndsTheTrial() throws Exception {
        play("2026-03-17T12:00:00");
        XDSDK.loginByGuest();
        view(tip(), "bt_limit_negative").performClick();
        XDRealNameTest.fillRealNameAndPhone(shown(RealNameAndPhoneDialog.class), "110101199001011234", "13800000141");
        await("onLoginSucceed");
        XDSDK.onResume(XDSDKTest.game);
        // Time is counted only after the kit holds the user with account type 4.
        until(() -> AntiAddictionKit.getCurrentUser() != null && AntiAddictionKit.getCurrentUser().accountType == 4);
        // 61 minutes is past the trial's 60, yet no tip shows.
        AntiAddictionKitTest.play(61 * 60);
        assertNull(shownTip());
        assertNotNull(AntiAddictionKit.getCurrentUser());
    }

    /** The kit knows the XD user's real-name state: unverified plays a trial, an adult enters freely, a minor by age. */
    @Test
    public void rule_accountTypeIsTheXdUsersRealNameState() throws Exception {
        play("2026-03-11T12:00:00");
        guestLogin("您当前未登记实名信息，可体验游戏 60 分钟。");
        realNameThenLogout("110101199001011234");
        guestLogin(null);
        XDSDK.logout();
        await("onLogoutSucceed");
        // Clearing the guest id makes the next login a new, unregistered guest.
        new GuestId(XDSDKTest.game, XDSDKTest.APP).setGuestId("");
        guestLogin("您当前未登记实名信息，可体验游戏 60 分钟。");
        realNameThenLogout("110101201601011234");
        // The minor's entry tip reports 0 minutes played and 90 left today.
        guestLogin("您今日已累计游戏 0 分钟。您今日游戏时间还剩余 90 分钟，请注意适当休息。");
    }

    /**
     * Registers the player's real name and waits for the profile reload it starts and the kit's check of the new state
     * (they would set a user, and answer a next login, after a logout).
     */
    static void realName(String idCard) {
        XDSDK.sendRealNameInfo("张三", idCard);
        await("onRealNameSucceed");
        // Waits up to 300 rounds until three things hold: the profile has the new id, the kit's
        // user type is no longer 5, and no AntiAddictionCheck thread runs.
        for (int i = 0; i < 300 && !(idCard.equals(XDUser.getUser().getIdCardNumber()) && AntiAddictionKit.getCurrentUser() != null
                && AntiAddictionKit.getCurrentUser().accountType != 5
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AntiAddictionCheck"))); i++) {
            idle();
            sleep();
        }
        idle();
    }

    static void realNameThenLogout(String idCard) {
        realName(idCard);
        XDSDK.logout();
        await("onLogoutSucceed");
    }

    /** The countdown text by strict type (1 night, 2 time; type 2 by real-name state); type 0 shows nothing. */
    @Test
    public void rule_countdownTextForEachStrictType() throws Exception {
        play("2026-03-12T12:00:00");
        guestLogin("您当前未登记实名信息，可体验游戏 60 分钟。");
        AntiAddictionPlatformInter platform = AntiAddictionKit.antiAddictionPlatformInter;
        List<String> texts = new ArrayList<>();
        // Each pair is a strict type and a count in seconds. 900 seconds shows as 15 分钟, while 45
        // and 30 show in seconds.
        for (int[] pop : new int[][]{{0, 900}, {1, 900}, {2, 900}, {2, 45}, {1, 30}}) {
            platform.showCountTimePop("健康游戏提示", "", pop[1], pop[0]);
            idle();
            texts.add(popText());
            platform.dismissCountTimePop(false);
            idle();
        }
        // After an adult id is registered, type 2 gives the daily-time text instead of the trial
        // text.
        realName("110101199001011234");
        platform.showCountTimePop("健康游戏提示", "", 900, 2);
        idle();
        texts.add(popText());
        assertEquals(Arrays.asList(null, "距离健康保护时间还剩余 15 分钟，请注意适当休息。",
                "您的游戏体验时间还剩余 15 分钟，登记实名信息后可深度体验。", "您的游戏体验时间还剩余 45 秒，登记实名信息后可深度体验。",
                "距离健康保护时间还剩余 30 秒，请注意适当休息。", "您今日游戏时间还剩余 15 分钟，请注意适当休息。"), texts);
        platform.dismissCountTimePop(false);
    }

    /** Each limit state shows AccountLimitTip with its code's buttons; entering without limit when logged in shows none. */
    @Test
    public void rule_limitTipCodes() throws Exception {
        play("2026-03-13T12:00:00");
        guestLogin("您当前未登记实名信息，可体验游戏 60 分钟。");
        events.clear();
        List<String> shown = new ArrayList<>();
        for (AccountLimitTipEnum state : new AccountLimitTipEnum[]{AccountLimitTipEnum.STATE_ENTER_NO_LIMIT,
                AccountLimitTipEnum.STATE_ENTER_LIMIT, AccountLimitTipEnum.STATE_QUIT_TIP,
                AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT, AccountLimitTipEnum.STATE_CHILD_QUIT_TIP,
                AccountLimitTipEnum.STATE_PAY_LIMIT, AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT,
                AccountLimitTipEnum.SHOW_STATE_ANTI}) {
            // The content text is the state's own name, so each list entry records which state
            // gave which buttons.
            AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(state, "T", state.name(), 1, null);
            idle();
            Dialog tip = shownTip();
            Button negative = tip == null ? null : (Button) view(tip, "bt_limit_negative");
            shown.add(tip == null ? state + " none" : text(view(tip, "tv_limit_content")) + " " + text(view(tip, "bt_limit_positive"))
                    + (negative.getVisibility() == View.VISIBLE ? "/" + text(negative) : ""));
            if (tip != null) {
                tip.dismiss();
            }
        }
        assertEquals(Arrays.asList("STATE_ENTER_NO_LIMIT none", "STATE_ENTER_LIMIT 确定/实名登记", "STATE_QUIT_TIP 确定/实名登记",
                "STATE_CHILD_ENTER_STRICT 确定", "STATE_CHILD_QUIT_TIP 确定", "STATE_PAY_LIMIT 确定",
                "STATE_CHILD_ENTER_NO_LIMIT 进入游戏", "SHOW_STATE_ANTI none"), shown);
        // Showing and dismissing the tips triggers no SDK callback.
        assertEquals(Arrays.asList(), events);
    }
}
