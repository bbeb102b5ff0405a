package com.xd.xdsdk;

import static com.xd.xdsdk.XDSDKTest.await;
import static com.xd.xdsdk.XDSDKTest.events;
import static com.xd.xdsdk.XDSDKTest.idle;
import static com.xd.xdsdk.XDSDKTest.opened;
import static com.xd.xdsdk.XDSDKTest.play;
import static com.xd.xdsdk.XDSDKTest.serverProfile;
import static com.xd.xdsdk.XDSDKTest.sleep;
import static com.xd.xdsdk.XDSDKTest.type;
import static com.xd.xdsdk.XDSDKTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.GameAuthDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.XdApi;

/** Jobs X7 real name, X8 bind mobile, X9 guest upgrade, as a game calls XDSDK; then the dialogs' field checks and the SMS cooldown. */
@RunWith(RobolectricTestRunner.class)
public class XDRealNameTest {

    /** A new guest logged in; gives the token. */
    static String guest() {
        play();
        XDSDK.login();
        opened(XDStartView.class).getWindow().getDecorView().findViewWithTag(Entry.GUEST).performClick();
        // substring(15) drops "onLoginSucceed:", which is 15 characters.
        String token = await("onLoginSucceed:").substring(15);
        events.clear();
        return token;
    }

    /** The dialog of that class the SDK shows now. */
    static <T extends Dialog> T shown(Class<T> cls) {
        for (int i = 0; i < 300; i++) {
            // Each round advances the clock 100 ms, so dialogs shown after a delay appear. At most
            // 300 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already have been dismissed, so it must also be showing.
            if (cls.isInstance(dialog) && dialog.isShowing()) {
                return cls.cast(dialog);
            }
            sleep();
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    /** The text of the alert the SDK shows now. */
    static String alertText() {
        for (int i = 0; i < 300; i++) {
            idle();
            TextView text = (TextView) view(ShadowDialog.getLatestDialog(), "tv_alert_content");
            if (text != null && ShadowDialog.getLatestDialog().isShowing()) {
                return text.getText().toString();
            }
            sleep();
        }
        throw new AssertionError("no alert");
    }

    /**
     * Moves the clock past the send-code button's cooldown: Robolectric's clock starts anew in each test, while the
     * time of the last send (static) stays from an earlier one.
     */
    static void coolDown(View button) {
        // Steps the clock a minute at a time, at most 30 times, and stops as soon as the button is
        // enabled.
        for (int i = 0; i < 30 && !button.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
    }

    /** Clicks the send-code button once its cooldown is past and waits for the new countdown; gives the code the server sent to mobile. */
    static String sendCode(Dialog dialog, String button, String mobile) {
        coolDown(view(dialog, button));
        view(dialog, button).performClick();
        // The button's text turns into a countdown such as "60s" once the send is accepted.
        until(() -> ((TextView) view(dialog, button)).getText().toString().endsWith("s"));
        return XdApi.smsCode(mobile);
    }

    /** Runs the main looper until done (bounded). */
    static void until(BooleanSupplier done) {
        // After 300 rounds it returns silently; the caller's next assertion catches a condition
        // that never came true.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            sleep();
        }
    }

    /** Goes through the shown RealNameAndPhoneDialog: 张三's id, then the phone and its code, to the success page's finish. */
    static void fillRealNameAndPhone(RealNameAndPhoneDialog dialog, String idCard, String phone) {
        type(dialog, "et_auth_name", "张三");
        type(dialog, "et_auth_number", idCard);
        view(dialog, "bt_nextStep1").performClick();
        type(dialog, "et_auth_phone_number", phone);
        type(dialog, "et_auth_country_code", "86");
        type(dialog, "et_auth_verify_code", sendCode(dialog, "bt_auth_verify_action", phone));
        view(dialog, "bt_auth_verify_submit").performClick();
        until(((RadioButton) view(dialog, "rb_auth_step3"))::isChecked); // the success page
        view(dialog, "bt_auth_finish").performClick();
    }

    @Test
    public void job7_realNameAndPhoneDialogVerifiesThePlayer_thenAlreadyVerified() throws Exception {
        String token = guest();
        XDSDK.openRealName();
        RealNameAndPhoneDialog dialog = shown(RealNameAndPhoneDialog.class);
        // An 18-character id number whose last character is X.
        fillRealNameAndPhone(dialog, "11010519491231002X", "13800000071");
        await("onRealNameSucceed");
        JSONObject profile = serverProfile(token);
        assertEquals(1, profile.getInt("authoriz_state"));
        assertEquals("13800000071", profile.getString("phone"));
        assertFalse(dialog.isShowing());
        until(() -> !XDUser.getUser().getPhone().isEmpty()); // the profile reloads
        XDSDK.openRealName();
        assertEquals("onRealNameFailed:该用户已实名", await("onRealNameFailed"));
    }

    /** A TapTap game gets the one-form dialog; the server's refusal shows as the dialog's error and the form stays. */
    @Test
    public void job7_tapTapGameGetsGameAuthDialog_refusalShowsServerError() throws Exception {
        String token = guest();
        XDCore.setGameType(2);
        try {
            XDSDK.openRealNameAndPhoneView();
            GameAuthDialog dialog = shown(GameAuthDialog.class);
            type(dialog, "name_tv", "李四");
            // The id has 18 characters, so the form's own length check passes; it is the server
            // that refuses it.
            type(dialog, "id_tv", "11010519491231002A");
            type(dialog, "phone_tv", "13800000072");
            type(dialog, "authcode_tv", sendCode(dialog, "authcode_btn", "13800000072"));
            view(dialog, "submit_btn").performClick();
            assertEquals("身份证号码格式错误", alertText());
            assertTrue(dialog.isShowing());
            type(dialog, "id_tv", "110105194912310021");
            view(dialog, "submit_btn").performClick();
            await("onRealNameSucceed");
            assertFalse(dialog.isShowing());
            JSONObject profile = serverProfile(token);
            assertEquals(1, profile.getInt("authoriz_state"));
            assertEquals("李四", profile.getJSONObject("userInfo").getString("fullName"));
            assertEquals("13800000072", profile.getString("phone"));
        } finally {
            XDCore.setGameType(0);
        }
    }

    /** A TapTap game's player with a bound phone verifies with the code sent to that phone (the form sends no number). */
    @Test
    public void job7_tapTapGameBoundPlayerVerifies() throws Exception {
        String token = guest();
        XDSDK.openBindMobile();
        BindMobileDialog bind = shown(BindMobileDialog.class);
        type(bind, "phone_verify_phone_number", "13800000074");
        type(bind, "phone_verify_code", sendCode(bind, "phone_verify_action", "13800000074"));
        view(bind, "phone_verify_submit").performClick();
        until(() -> !bind.isShowing());
        XDUser.setPhone("13800000074"); // as the next profile load would give
        XDCore.setGameType(2);
        try {
            XDSDK.openRealNameAndPhoneView();
            GameAuthDialog dialog = shown(GameAuthDialog.class);
            type(dialog, "name_tv", "赵六");
            type(dialog, "id_tv", "110105194912310021");
            // The form has no phone field; the code goes to the bound phone.
            type(dialog, "authcode_tv", sendCode(dialog, "authcode_btn", "13800000074"));
            view(dialog, "submit_btn").performClick();
            await("onRealNameSucceed");
            assertEquals(1, serverProfile(token).getInt("authoriz_state"));
        } finally {
            XDCore.setGameType(0);
        }
    }

    /** sendRealNameInfo: the server takes a valid name and id number (onRealNameSucceed); a refused one reports nothing. */
    @Test
    public void job7_sendRealNameInfo() throws Exception {
        String token = guest();
        // A 10-digit id number: the server refuses it, and no callback follows.
        XDSDK.sendRealNameInfo("王五", "1101051949");
        XDSDK.sendRealNameInfo("王五", "110105194912310021");
        await("onRealNameSucceed");
        for (int i = 0; i < 20; i++) { // the refusal has come too
            idle();
            sleep();
        }
        // Exactly one event: the refused call reported nothing.
        assertEquals(Arrays.asList("onRealNameSucceed"), events);
        assertEquals(1, serverProfile(token).getInt("authoriz_state"));
        assertEquals("110105194912310021", serverProfile(token).getJSONObject("userInfo").getString("idCardNumber"));
    }

    /** Bind mobile: leaving gives 29 with the reason, binding with the SMS code gives 28; the game callback hears neither. */
    @Test
    public void job8_bindMobile() throws Exception {
        String token = guest();
        List<String> codes = new ArrayList<>();
        // Wraps the platform listener to record codes while still passing them on; the original is
        // put back in the finally.
        OnResultListener core = XDPlatform.getLis();
        XDPlatform.setLis((code, msg) -> {
            codes.add(code + ":" + msg);
            core.onResult(code, msg);
        });
        try {
            XDSDK.openBindMobile();
            BindMobileDialog dialog = shown(BindMobileDialog.class);
            view(dialog, "close").performClick();
            idle();
            // Closing asks for confirmation; the alert's positive button confirms leaving.
            view(ShadowDialog.getLatestDialog(), "bt_alert_positive").performClick();
            assertFalse(dialog.isShowing());
            assertEquals(Arrays.asList("29:取消绑定手机号"), codes);

            XDSDK.openBindMobile();
            dialog = shown(BindMobileDialog.class);
            type(dialog, "phone_verify_phone_number", "13800000081");
            type(dialog, "phone_verify_code", sendCode(dialog, "phone_verify_action", "13800000081"));
            view(dialog, "phone_verify_submit").performClick();
            until(() -> codes.size() == 2);
            assertFalse(dialog.isShowing());
            assertEquals(Arrays.asList("29:取消绑定手机号", "28:"), codes);
            assertEquals("13800000081", serverProfile(token).getString("phone"));
            // Codes 28 and 29 stay with the platform listener; the game's callback got nothing.
            assertEquals(Arrays.asList(), events);
        } finally {
            XDPlatform.setLis(core);
        }
    }

    /** Guest upgrade: closing the bind screen fails, registering a new XD account binds the guest to it, a non-guest fails. */
    @Test
    public void job9_guestUpgrade() throws Exception {
        guest();
        XDSDK.openUserBindView();
        opened(XDViewActivity.class);
        // The bind screen is a dialog inside XDViewActivity; closing it fails the upgrade.
        view(ShadowDialog.getLatestDialog(), "close").performClick();
        assertEquals("onGuestBindFailed:", await("onGuestBind"));
        events.clear();

        XDSDK.openUserBindView();
        opened(XDViewActivity.class);
        Dialog page = ShadowDialog.getLatestDialog();
        page.getWindow().getDecorView().findViewWithTag(Entry.ZENLELIX).performClick();
        view(page, "switchToRegister").performClick();
        type(page, "username", "upgraded1");
        type(page, "password", "secret1");
        type(page, "phone_number", "13800000091");
        type(page, "code", sendCode(page, "action", "13800000091"));
        ((CheckBox) view(page, "legal_check")).setChecked(true);
        view(page, "submit").performClick();
        // substring(19) drops "onGuestBindSucceed:", which is 19 characters.
        String token = await("onGuestBindSucceed:").substring(19);
        JSONObject profile = serverProfile(token);
        assertEquals("upgraded1", profile.getString("name"));
        assertEquals(0, profile.getInt("is_anonymous"));
        assertTrue(profile.getBoolean("tmp_to_xd"));
        events.clear();

        XDSDK.openUserBindView();
        // The account is no longer a guest, so a second upgrade is refused.
        assertEquals("onGuestBindFailed:Wrong user status.", await("onGuestBind"));
    }

    /** The forms check their fields before anything is sent: name of two or more characters, id number of 15 or 18, phone of 11 for +86, a code. */
    @Test
    public void rule_realNameAndBindFormsCheckFields() throws Exception {
        String token = guest();
        XDSDK.openRealName();
        RealNameAndPhoneDialog dialog = shown(RealNameAndPhoneDialog.class);
        RadioButton step2 = (RadioButton) view(dialog, "rb_auth_step2");
        // A one-character name, a 17-character id number, then a valid pair. Only the last reaches
        // step 2.
        for (String[] form : new String[][]{{"张", "110105194912310021"}, {"张三", "11010519491231002"}, {"张三", "110105194912310021"}}) {
            type(dialog, "et_auth_name", form[0]);
            type(dialog, "et_auth_number", form[1]);
            view(dialog, "bt_nextStep1").performClick();
            assertEquals(form[0].length() == 1 || form[1].length() == 17, !step2.isChecked());
        }
        // The valid pair shows no toast, so the latest toast comes from the refusals.
        assertEquals("请输入有效身份信息", ShadowToast.getTextOfLatestToast());
        type(dialog, "et_auth_country_code", "86");
        // Seven digits is too short for a +86 number.
        type(dialog, "et_auth_phone_number", "1380000");
        view(dialog, "bt_auth_verify_submit").performClick();
        assertEquals("请输入有效手机号信息", ShadowToast.getTextOfLatestToast());
        type(dialog, "et_auth_phone_number", "13800000073");
        view(dialog, "bt_auth_verify_submit").performClick();
        assertEquals("请输入有效手机验证码", ShadowToast.getTextOfLatestToast());
        view(dialog, "iv_auth_close").performClick();
        assertEquals("onRealNameFailed:REALNAME_CANCEL", await("onRealName"));

        XDCore.setGameType(2);
        try {
            XDSDK.openRealName();
            GameAuthDialog form = shown(GameAuthDialog.class);
            type(form, "id_tv", "110105194912310021");
            view(form, "submit_btn").performClick();
            assertEquals("请输入有效身份信息", ShadowToast.getTextOfLatestToast());
            form.dismiss();
        } finally {
            XDCore.setGameType(0);
        }

        XDSDK.openBindMobile();
        BindMobileDialog bind = shown(BindMobileDialog.class);
        view(bind, "phone_verify_submit").performClick();
        assertEquals("请输入手机号码", alertText());
        type(bind, "phone_verify_phone_number", "13800000082");
        view(bind, "phone_verify_submit").performClick();
        assertEquals("请输入短信验证码", alertText());
        // None of the refused forms reached the server.
        assertEquals(0, serverProfile(token).getInt("authoriz_state"));
        assertEquals("", serverProfile(token).getString("phone"));
    }

    /** A profile whose phone is JSON null has no phone bound: the TapTap game's form opens; opened with no listener, the form still closes. */
    @Test
    public void rule_nullPhoneOpensTheForm_formWithNoListenerCloses() throws Exception {
        guest();
        List<String> codes = new ArrayList<>();
        // authoriz_state is 1, yet a JSON null phone counts as unbound: the form opens and the
        // listener hears nothing.
        GameAuthDialog.checkRealName(XDSDKTest.game, new JSONObject("{\"authoriz_state\":1,\"phone\":null}"),
                (code, msg) -> codes.add(code + ":" + msg), 1);
        assertEquals(Arrays.asList(), codes);
        shown(GameAuthDialog.class).dismiss();

        // Opened with a null listener, closing must still dismiss it without a callback.
        RealNameAndPhoneDialog.openRealNameAndPhoneDialog(null, 0);
        RealNameAndPhoneDialog dialog = shown(RealNameAndPhoneDialog.class);
        view(dialog, "iv_auth_close").performClick();
        assertFalse(dialog.isShowing());
    }

    /** An alert that a button of another alert shows stays open. */
    @Test
    public void rule_alertShownFromAnAlertsButtonStays() {
        play();
        XDAlert.alert(XDSDKTest.game, "first", "确定", v -> XDAlert.alert(XDSDKTest.game, "second"));
        view(ShadowDialog.getLatestDialog(), "bt_alert_positive").performClick();
        assertEquals("second", alertText());
    }

    /** The send-code button asks for a number, then after a send counts down 60 s, ignoring clicks, also in a dialog opened anew. */
    @Test
    public void rule_smsCodeButtonCoolsDownFor60Seconds() {
        guest();
        XDSDK.openBindMobile();
        BindMobileDialog dialog = shown(BindMobileDialog.class);
        TextView action = (TextView) view(dialog, "phone_verify_action");
        // A send from an earlier test may still be counting down on the shared static clock.
        coolDown(action);
        action.performClick();
        assertEquals("请输入手机号码", alertText());
        type(dialog, "phone_verify_phone_number", "13800000083");
        String code = sendCode(dialog, "phone_verify_action", "13800000083");
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        assertEquals("60s", action.getText().toString());
        // A click during the countdown is ignored. 30 s later the text reads "30s".
        action.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30s", action.getText().toString());
        assertFalse(action.isEnabled());
        dialog.dismiss();

        XDSDK.openBindMobile();
        dialog = shown(BindMobileDialog.class);
        action = (TextView) view(dialog, "phone_verify_action");
        // The time of the last send is static, so a dialog opened anew is still cooling down.
        assertFalse(action.isEnabled());
        // 30 + 31 = 61 s, past the 60 s cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("重新发送", action.getText().toString());
        assertTrue(action.isEnabled());
        // The ignored click sent no new code; the first one still stands.
        assertEquals(code, XdApi.smsCode("13800000083"));
    }
}
