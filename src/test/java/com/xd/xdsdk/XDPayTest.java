/*
 * Robolectric tests of the pay flow. XDSDK.pay starts XDPayActivity; the tests build that window
 * from the started intent, click a payment entry, and end it as the host would. Alipay results are
 * switched by PayTask.setPaidForTest, and WeChat results, which go through the Ping++ screen, by
 * Pingpp.setPaidForTest. Both are static switches that the tests set back. Outcomes are read with
 * await("onPay") from XDSDKTest's events, and the stub server's order records confirm what was
 * charged. The rules cover login and price checks, the real-name gate, the server's limit and
 * session answers, the timeout, background handling, a missing payment type and how the sign
 * string is sent.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.XDSDKTest.await;
import static com.xd.xdsdk.XDSDKTest.events;
import static com.xd.xdsdk.XDSDKTest.idle;
import static com.xd.xdsdk.XDSDKTest.play;
import static com.xd.xdsdk.XDSDKTest.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDServerService;
import com.xd.sdklib.helper.XDWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import stubserver.XdApi;

/** Job X5 pay: XDSDK.pay through XDPayActivity, Alipay and WeChat (Ping++); then the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class XDPayTest {

    /** A logged-in guest; the Alipay app is installed (it handles alipays:). */
    static void player() {
        play();
        XDSDK.loginByGuest();
        await("onLoginSucceed");
        // Cleared after login, so the first event a test awaits is the pay result.
        events.clear();
        // Registering a resolver for an alipays: VIEW intent lets the package manager find a
        // handler, which is how the app counts as installed here.
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "AlipayPay";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    /**
     * The price is a string in the game's order map. In job5, "600" is shown as 6.0 and stored as
     * amount 600, so the unit is hundredths: 600 / 100 = 6.0.
     */
    static boolean pay(String orderId, String price) {
        Map<String, String> order = new HashMap<>();
        order.put("OrderId", orderId);
        order.put("Product_Price", price);
        order.put("Product_Name", "宝石");
        return XDSDK.pay(order);
    }

    /** The next start of this activity (others started are passed over). */
    static Intent started(Class<?> cls) {
        // getNextStartedActivity removes each intent it returns, so starts of other classes are
        // consumed and lost while polling for this one.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
            sleep();
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    /** The pay window the SDK started, created and resumed. */
    static ActivityController<XDPayActivity> window() {
        // Robolectric does not run started activities by itself. Building the window from the
        // SDK's own intent passes extras such as orderInfo, and setup() creates, starts and
        // resumes it.
        return Robolectric.buildActivity(XDPayActivity.class, started(XDPayActivity.class)).setup();
    }

    static void click(Activity a, String id) {
        a.findViewById(Res.id(id)).performClick();
    }

    /** The window has closed itself; the host ends it (onDestroy runs). */
    static void ended(ActivityController<XDPayActivity> window) {
        // The window must have called finish itself. The controller then runs pause, stop and
        // destroy, which Robolectric does not do on finish.
        assertTrue(window.get().isFinishing());
        window.pause().stop().destroy();
    }

    /** What the window started for a result: Ping++'s pay screen (other starts are passed over). */
    static Intent pingppScreen(Activity window) {
        // Polls this window's own start-for-result queue, so the intent found is the one that
        // receiveResult later matches.
        for (int i = 0; i < 300; i++) {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(window).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().equals(PaymentActivity.class.getName())) {
                return started.intent;
            }
            sleep();
        }
        throw new AssertionError("no Ping++ screen");
    }

    /** Ping++'s pay screen runs; the host hands its result back to the pay window. */
    static void pingpp(ActivityController<XDPayActivity> window) {
        // Runs the Ping++ screen only to get its result code and intent. The window is stopped,
        // gets the result, then restarts and resumes, the order Android follows when an activity
        // comes back with a result.
        Intent started = pingppScreen(window.get());
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
        window.pause().stop();
        shadowOf(window.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        window.restart().resume();
    }

    @Test
    public void job5_payWithAlipayAndWeChat() throws Exception {
        player();
        assertTrue(pay("game-1", "600"));
        ActivityController<XDPayActivity> window = window();
        // A price of 600 shows as 6.0 followed by the currency sign.
        assertEquals("6.0元", ((TextView) window.get().findViewById(Res.id("pay_amount"))).getText().toString());
        click(window.get(), "pay_alipay_commit");
        // With the paid switch off, the Alipay task ends as a cancel.
        assertEquals("onPayCanceled", await("onPay"));
        ended(window);

        events.clear();
        PayTask.setPaidForTest(true);
        pay("game-2", "600");
        window = window();
        click(window.get(), "pay_alipay_commit");
        assertEquals("onPayCompleted", await("onPay"));
        ended(window);
        PayTask.setPaidForTest(false);
        // The server's order keeps the user id, the unchanged amount 600 and alipay as its payment
        // type.
        JSONObject order = XdApi.order("game-2");
        assertEquals(XDSDK.getUserId(), order.getString("user_id"));
        assertEquals(600, order.getInt("amount"));
        assertEquals("alipay", order.getString("paymentType"));

        // WeChat's entry shows only when the WeChat app is installed, which its SDK tells by WeChat's signature.
        events.clear();
        pay("game-3", "100");
        window = window();
        click(window.get(), "pay_wechat_commit");
        // The WeChat entry runs through the Ping++ screen rather than Alipay's task.
        pingpp(window);
        assertEquals("onPayCanceled", await("onPay"));
        ended(window);

        events.clear();
        Pingpp.setPaidForTest(true);
        pay("game-4", "100");
        window = window();
        click(window.get(), "pay_wechat_commit");
        pingpp(window);
        assertEquals("onPayCompleted", await("onPay"));
        Pingpp.setPaidForTest(false);
        ended(window);
        assertEquals("pingpp", XdApi.order("game-4").getString("paymentType"));
        // A Ping++ order also stores the charge the server created.
        assertTrue(XdApi.order("game-4").has("charge"));

        // On an emulator the order is paid on the Alipay QR web page.
        XDCore.getInstance().setEmulatorPay(null);
        try {
            pay("game-e", "100");
            click(window().get(), "pay_alipay_commit");
            // In emulator mode the click starts XDWebView instead of Alipay. Its url extra is the
            // auto-login URL redirected to the order's pay page, found by the server's order id.
            Intent page = started(XDWebView.class);
            assertEquals(XDLoginService.AUTOLOGINURL + "&redirect=https://www.vendor.example/orders/pay/" // one auto-login link
                    + XdApi.order("game-e").getString("id"), page.getStringExtra("url"));
        } finally {
            // isAlipayEmulator is static, so it is cleared by reflection; otherwise later tests
            // would also pay through the web page.
            Field emulator = XDCore.class.getDeclaredField("isAlipayEmulator");
            emulator.setAccessible(true);
            emulator.set(null, false);
        }
    }

    @Test
    public void rule_notLoggedInOrBadPriceFails() {
        play();
        // Before login, pay returns false and reports "login first" through the callback.
        assertFalse(pay("game-0", "600"));
        assertEquals("onPayFailed:login first", await("onPay"));
        player();
        // A price of "0" and one with non-digits are both refused, each with the same
        // parameter-error event. idle() lets both events be posted, and no activity is started.
        assertFalse(pay("game-0", "0"));
        assertFalse(pay("game-0", "6元"));
        idle();
        assertEquals(Arrays.asList("onPayFailed:参数错误", "onPayFailed:参数错误"), events);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The app config asks for a real name before a charge (need_charge_shiming 1); closing its dialog refuses. */
    @Test
    public void rule_realNameGateRefused() {
        player();
        XDCore.setNeedChargeShiming(1);
        pay("game-6", "600");
        idle();
        // Closing the real-name dialog with its close icon refuses the charge.
        ShadowDialog.getLatestDialog().findViewById(Res.id("iv_auth_close")).performClick();
        assertEquals("onPayFailed:PAY_REALNAME_FAIL", await("onPay"));
        XDCore.setNeedChargeShiming(0);
        // A refused gate creates no order on the server.
        assertEquals(null, XdApi.order("game-6"));
    }

    /** The server's account-limit answer shows the limit tip; its session-expired answer logs the player out. */
    @Test
    public void rule_accountLimitAndExpiredSession() {
        player();
        // The stub server answers this token's next pay with the limit message. The window closes
        // itself first, and then the tip dialog shows that text.
        XdApi.limitPay(XDSDK.getAccessToken(), "本账号今日充值已达上限");
        pay("game-7", "600");
        XDPayActivity window = window().get();
        click(window, "pay_alipay_commit");
        for (int i = 0; i < 300 && !window.isFinishing(); i++) {
            idle();
            sleep();
        }
        idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("本账号今日充值已达上限", ((TextView) tip.findViewById(Res.id("tv_limit_content"))).getText().toString());
        tip.findViewById(Res.id("bt_limit_positive")).performClick();
        assertFalse(tip.isShowing());

        XdApi.expire(XDSDK.getAccessToken());
        pay("game-8", "600");
        click(window().get(), "pay_alipay_commit");
        Dialog alert = null;
        // Polls until the latest dialog is the one containing the alert text view, since other
        // dialogs can be shown first.
        for (int i = 0; i < 300 && (alert = ShadowDialog.getLatestDialog()).findViewById(Res.id("tv_alert_content")) == null; i++) {
            idle();
            sleep();
        }
        assertEquals("当前会话已失效，请重新登录！", ((TextView) alert.findViewById(Res.id("tv_alert_content"))).getText().toString());
        alert.findViewById(Res.id("bt_alert_positive")).performClick();
        assertEquals("onLogoutSucceed", await("onLogout"));
        assertFalse(XDSDK.isLoggedIn());
        // Only the logout event arrives; the failed pay reports nothing through the pay callback.
        assertEquals(Arrays.asList("onLogoutSucceed"), events);
        assertFalse(XDSDK.isPaying()); // a next pay is not refused
    }

    /** Back from the third-party pay app with no answer: 3 s later the window closes and the pay failed. */
    @Test
    public void rule_thirdPartyPayTimesOutAfterThreeSeconds() {
        player();
        pay("game-9", "600");
        ActivityController<XDPayActivity> window = window();
        click(window.get(), "pay_wechat_commit");
        // The Ping++ start is consumed but never run, so no result comes back.
        pingppScreen(window.get());
        // The window comes back to the front with no answer, which starts the timeout.
        window.pause().stop().restart().resume();
        // At 2900 ms nothing has been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(Arrays.asList(), events);
        // Another 100 ms reaches 3000 ms, and the timeout failure is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("onPayFailed:支付超时"), events);
        ended(window);
    }

    /** Back from the background, Alipay pays; sent to the background while the order is signed, the pay is cancelled. */
    @Test
    public void rule_alipayAfterAndDuringBackground() {
        player();
        PayTask.setPaidForTest(true);
        try {
            pay("game-b1", "600");
            ActivityController<XDPayActivity> window = window();
            // Going to the background and back before the click does not stop the Alipay payment.
            window.pause().stop().restart().resume();
            click(window.get(), "pay_alipay_commit");
            assertEquals("onPayCompleted", await("onPay"));
            ended(window);

            events.clear();
            pay("game-b2", "600");
            window = window();
            click(window.get(), "pay_alipay_commit");
            // Going to the background after the click, while the order is signed, cancels the pay,
            // and the window finishes itself. Only destroy is left to run.
            window.pause().stop();
            assertEquals("onPayCanceled", await("onPay"));
            assertTrue(window.get().isFinishing());
            window.destroy();
        } finally {
            PayTask.setPaidForTest(false);
        }
    }

    /** The game's order names no payment type: it is paid as the server makes it, with Alipay. */
    @Test
    public void rule_orderWithoutPaymentTypePaysWithAlipay() throws Exception {
        player();
        pay("game-n", "600");
        ActivityController<XDPayActivity> window = window();
        // Calls payForAlipay directly with the order JSON from the window's orderInfo extra, which
        // skips the click. Since the paid switch is off, the result is a cancel.
        XDPayActivity.payForAlipay(new JSONObject(window.get().getIntent().getStringExtra("orderInfo")));
        assertEquals("onPayCanceled", await("onPay"));
        assertEquals("alipay", XdApi.order("game-n").getString("paymentType"));
        ended(window);
    }

    /** The Alipay sign check sends the sign string whole, with its "&", "+" and "=". */
    @Test
    @SuppressWarnings("unchecked")
    public void rule_checkSignSendsTheWholeSignString() throws Exception {
        play();
        // routes is a private static map, read by reflection so the real sign-check handler can be
        // put back in finally.
        Field field = StubServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        StubServer.Handler check = ((Map<String, StubServer.Handler>) field.get(null)).get("/sdk/alipay_check_sign");
        // The replacement handler echoes the sign_string parameter it received. JSONObject.quote
        // keeps the echo a valid JSON string.
        StubServer.route("/sdk/alipay_check_sign", r -> r.send(200, "{\"sign_string\":" + JSONObject.quote(r.param("sign_string")) + "}"));
        try {
            // A one-element array, so the lambda can store the answer the loop below waits for.
            JSONObject[] answer = {null};
            // In a form-encoded body, "&" separates fields, "+" decodes to a space and "="
            // separates name from value. The echo equals the input only if the client encoded the
            // whole string.
            XDServerService.checkSign(result -> answer[0] = result, "a=1&b=x+y");
            for (int i = 0; i < 300 && answer[0] == null; i++) {
                idle();
                sleep();
            }
            assertEquals("a=1&b=x+y", answer[0].getString("sign_string"));
        } finally {
            StubServer.route("/sdk/alipay_check_sign", check);
        }
    }
}
