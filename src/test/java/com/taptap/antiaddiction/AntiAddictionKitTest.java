/*
 * Drives the anti-addiction kit through whole sessions on Robolectric against a local test server
 * whose clock and accounts FcmApi sets, and checks what the kit reports. Each test sets the server
 * time and an account type, authenticates through enter, then advances play with play and reads
 * the kit's answers from the shared calls list. Both the game callback and the recording platform
 * fill that list. The kit is initialised once per process in setUp, so tests share its state and
 * end with a logout or a finished count. waitFor, remainTime and countEnded poll in bounded loops
 * because the kit answers from its own threads.
 */
package com.taptap.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.service.counttime.CountTimeService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.taptap.antiaddiction.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import stubserver.FcmApi;
import stubserver.StubServer;

/** Job X14 (the kit as com.xd drives it) and the rules it rests on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionKitTest {
    /** What reached the game's callback ("code:n") and the platform's UI, in order. */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static so the single init in setUp is kept across test instances, which JUnit creates anew
     * for each test.
     */
    private static Activity activity;

    /** The platform interface the XD SDK implements, recording the kit's calls. */
    private static final AntiAddictionPlatformInter PLATFORM = new AntiAddictionPlatformInter() {
        public void dismissCountTimePop(boolean isClick) { calls.add("dismissPop"); }
        public void dismissCountTimePopByLoginStateChange() { }
        public void showCountTimePop(String title, String description, int seconds, int strictType) {
            calls.add("pop:" + seconds + ":" + strictType);
        }
        public void showAccountLimitTip(AccountLimitTipEnum tip, String title, String content, int flag, OnResultListener l) {
            calls.add("tip:" + tip + ":" + flag + ":" + content);
        }
        public boolean hasTipDialogShow() { return false; }
        public void openRealNameAndPhoneDialog(int continueType, OnResultListener l) { }
        public void showAccountTip(int i, String s) { }
        public void showAccountTip(AccountLimitTipEnum tip, StrictTypeEnum strict, String title, String content, OnResultListener l) {
            calls.add("accountTip:" + strict);
        }
        public void dismissProgress() { }
        public void showAccountLimitTip(AccountLimitTipEnum tip, String t, String c, OnResultListener l, int code, boolean isApp) { }
        public void webSocketStatusChanged(boolean available) { calls.add("ws:" + available); }
        public void showAuthTipProgress() { }
    };

    @Before
    public void setUp() {
        StubServer.start();
        // Only the first test initialises the kit; later tests reuse it and only clear the
        // recorded calls.
        if (activity == null) {
            // The kit keeps its first init for the process, as XDCore.initSDKData makes it once.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            AntiAddictionKit.setDebug(true);
            AntiAddictionKit.init(activity, (code, msg) -> calls.add("code:" + code), true, true, PLATFORM);
        }
        // Cleared after init so each test sees only its own calls, not those from initialising or
        // from an earlier test.
        calls.clear();
    }

    /**
     * Reads a local date-time without an offset and fixes it to UTC+8, so noon there gives the
     * epoch milliseconds of 04:00 UTC on the same day.
     */
    public static long beijing(String time) {
        return ZonedDateTime.parse(time + "+08:00[Asia/Shanghai]").toInstant().toEpochMilli();
    }

    /**
     * Idles the main looper and scans the calls up to 500 times with 10 ms pauses, about five
     * seconds, returning the first match in recording order; a match recorded before this call
     * counts too, since the list is not cleared here.
     */
    private static String waitFor(Predicate<String> wanted) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A synchronized list must be locked by hand while iterated, or a concurrent add could
            // throw ConcurrentModificationException.
            synchronized (calls) {
                for (String call : calls) {
                    if (wanted.test(call)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not reached; calls: " + calls);
    }

    /** Authenticates and waits for the entry decision: the first tip, or 500 when none is shown. */
    private static String enter(String userId) throws InterruptedException {
        AntiAddictionKit.authenticate(userId, "game", "client");
        // A limited or warned entry shows a tip; when the kit shows none, code 500 is the only
        // sign that the decision was made.
        return waitFor(c -> c.startsWith("tip:") || c.equals("code:500"));
    }

    /** Lets play time pass second by second (on the device and the server), running the main looper and the count thread. */
    public static void play(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each second moves the server clock by 1000 ms and the main looper's virtual clock by
            // one second, so delayed kit tasks come due in step with server time.
            FcmApi.setTime(FcmApi.now() + 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Looked up every second because the count thread starts and quits as the game starts,
            // stops or ends.
            HandlerThread monitor = monitor();
            if (monitor != null) {
                try {
                    // Runs what the count thread has queued; its looper can quit between the
                    // lookup and the idle, which raises the exception caught below.
                    shadowOf(monitor.getLooper()).idle();
                } catch (RuntimeException quitMeanwhile) {
                    // the count ended while idling
                }
            }
            // A second idle delivers what the count thread posted back to the main looper during
            // this second.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The player's remaining time once the upload in flight has answered (or after a bounded wait). */
    private static int remainTime(Predicate<Integer> answered) throws InterruptedException {
        // Polls at most 300 times with 10 ms pauses; if the predicate never holds, the current
        // value is still returned and the caller's assertion fails on it. Needs a logged-in user,
        // since remainTime is read from getCurrentUser() directly.
        for (int i = 0; i < 300 && !answered.test(AntiAddictionKit.getCurrentUser().remainTime); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return AntiAddictionKit.getCurrentUser().remainTime;
    }

    private static void countEnded() throws InterruptedException {
        // Waits up to 100 rounds of 10 ms for the count thread to end, then asserts that none
        // remains.
        for (int i = 0; i < 100 && monitor() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(monitor());
    }

    /** The kit's count thread, while one runs. */
    private static HandlerThread monitor() {
        // Ten spare slots let enumerate also store threads started after activeCount was read;
        // enumerate fills from index 0 and returns how many it stored.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            // Found by thread name; a listed thread that has already ended is skipped.
            if (threads[i].getName().equals("AntiAddictionMonitor") && threads[i].isAlive()) {
                return (HandlerThread) threads[i];
            }
        }
        return null;
    }

    @Test
    public void unverifiedPlayerIsCountedWarnedAndStoppedAtTheEndOfTheTrial() throws Exception {
        // Noon in UTC+8, outside the night window that a later test checks.
        FcmApi.setTime(beijing("2026-03-10T12:00:00"));
        assertEquals("tip:STATE_ENTER_NO_LIMIT:0:您当前未登记实名信息，可体验游戏 60 分钟。", enter("trial-player"));
        assertTrue(calls.contains("code:1040"));
        // XDCore: a logged-in player entering without limit starts the game; XDCore.onResume follows.
        AntiAddictionKit.gameStarted();
        AntiAddictionKit.onResume();
        waitFor(c -> c.equals("ws:true"));
        // 45 of the 60 trial minutes leave 15 minutes, i.e. 900 s, which is where the countdown
        // pop with strict type 2 is expected.
        play(45 * 60);
        // The count uploads every 2 minutes; about 15 minutes before the end the countdown pop shows.
        assertTrue(calls.toString(), calls.contains("pop:900:2"));
        calls.clear();
        // Stopping the game hides the pop and closes the connection, and the count thread is
        // expected to end.
        AntiAddictionKit.onStop();
        assertTrue(calls.contains("dismissPop"));
        waitFor(c -> c.equals("ws:false"));
        countEnded();
        // Ten minutes pass with the game stopped; the check below expects no countdown pop whose
        // seconds start with 8 during that time.
        play(10 * 60);
        assertTrue(!calls.toString().contains("pop:8"));
        AntiAddictionKit.onResume();
        // 16 minutes after resuming exceed the 15 left, so both the final minute's countdown and
        // the quit tip fall inside this span.
        play(16 * 60);
        // The last minute counts down, then the quit tip ends the trial and signs the player out.
        assertTrue(calls.toString(), calls.contains("pop:60:2"));
        assertTrue(calls.toString(), calls.contains("tip:STATE_QUIT_TIP:2:您的游戏体验时间（60 分钟）已用完，登记实名信息后可继续游戏。"));
        assertNull(AntiAddictionKit.getCurrentUser());
        countEnded();
        // The server counted the uploaded time: the player is now refused at entry.
        calls.clear();
        // The refusal carries flag 1 where the earlier no-limit tip had 0, and the callback gets
        // 1030.
        assertEquals("tip:STATE_ENTER_LIMIT:1:您的游戏体验时间已用完，登记实名信息后可继续游戏。", enter("trial-player"));
        assertTrue(calls.contains("code:1030"));
        AntiAddictionKit.logout();
        // One played second lets the logout work run before checking that no user remains.
        play(1);
        assertNull(AntiAddictionKit.getCurrentUser());
    }

    @Test
    public void playCountedWhileUploadsFailIsSentWithTheNextEntryCheck() throws Exception {
        FcmApi.setTime(beijing("2026-03-11T12:00:00"));
        // Account type 2 has a daily allowance of 90 minutes, i.e. 5400 s, as the entry tip
        // states.
        FcmApi.setAccountType("offline-minor", 2);
        assertEquals("tip:STATE_CHILD_ENTER_NO_LIMIT:2:您今日已累计游戏 0 分钟。您今日游戏时间还剩余 90 分钟，请注意适当休息。",
                enter("offline-minor"));
        AntiAddictionKit.gameStarted();
        // 150 s cover one upload at 120 s; once it is accepted remainTime is 5400 - 120 = 5280,
        // with one second allowed for timing.
        play(150);
        int uploaded = remainTime(r -> r <= 5400 - 120);
        assertTrue(uploaded <= 5400 - 120 && uploaded >= 5400 - 121);
        // Ending the account's sessions on the server makes the next upload be refused.
        FcmApi.endSessions("offline-minor");
        play(120);
        // The upload at 240 s was refused: the 2 minutes are taken off locally and kept for later.
        int local = remainTime(r -> r <= uploaded - 120);
        assertTrue(local + " after " + uploaded, local <= uploaded - 120 && local >= uploaded - 121);
        // The refused 120 s stay stored as one segment for this user.
        assertEquals(1, AntiAddictionSettings.getInstance().getCountTime("offline-minor").size());
        play(20);
        // 150 + 120 + 20 = 290 s have been played when the game stops.
        AntiAddictionKit.gameStoped();
        countEnded();
        // The next entry check uploads the kept segments: the server has all 290 s (shown as whole minutes, rounded up).
        calls.clear();
        // 290 s round up to 5 whole minutes played; 5400 - 290 = 5110 s is about 85.2 minutes,
        // shown as 86.
        assertEquals("tip:STATE_CHILD_ENTER_NO_LIMIT:2:您今日已累计游戏 5 分钟。您今日游戏时间还剩余 86 分钟，请注意适当休息。",
                enter("offline-minor"));
        // The entry check consumed the stored segment, so nothing is left to send.
        assertEquals(0, AntiAddictionSettings.getInstance().getCountTime("offline-minor").size());
        AntiAddictionKit.logout();
    }

    @Test
    public void tipWindowReachedAfterUnbindQueuesNothing() {
        // Built directly, outside the kit's init; the test passes as long as setTimerForTip
        // returns without throwing.
        CountTimeService service = new CountTimeService(new WeakReference<>(activity), null);
        SubmitPlayLogResult result = new SubmitPlayLogResult();
        result.restrictType = 2;
        result.remainTime = 1000;
        // The monitor thread's sync can end after unbind has cleared the handler: no tip is queued then.
        service.setTimerForTip(result);
    }

    @Test
    public void nightStrictTimeEndsAMinorsPlayAt22() throws Exception {
        // From 21:50 the window that starts at 22:00 is 600 s away.
        assertEquals(600, TimeUtil.getTimeToNightStrict("22:00", "08:00", beijing("2026-03-12T21:50:00")));
        // One second before 08:00 is still inside the window, so no time is left.
        assertEquals(0, TimeUtil.getTimeToNightStrict("22:00", "08:00", beijing("2026-03-12T07:59:59")));
        // At 08:00 the window has just ended and the next one starts at 22:00, 14 hours later.
        assertEquals(14 * 3600, TimeUtil.getTimeToNightStrict("22:00", "08:00", beijing("2026-03-12T08:00:00")));
        FcmApi.setTime(beijing("2026-03-12T21:50:00"));
        FcmApi.setAccountType("night-minor", 3);
        assertEquals("tip:STATE_CHILD_ENTER_NO_LIMIT:1:您今日已累计游戏 0 分钟。距离健康保护时段（22:00 至次日 8:00）还有 10 分钟，请合理安排游戏时间。",
                enter("night-minor"));
        AntiAddictionKit.gameStarted();
        // 605 s run past the 600 s left before 22:00, so the last-minute countdown with strict
        // type 1 and the quit tip both come within this span.
        play(10 * 60 + 5);
        assertTrue(calls.toString(), calls.contains("pop:60:1"));
        assertTrue(calls.toString(), calls.contains("tip:STATE_CHILD_QUIT_TIP:1:根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。"));
        assertNull(AntiAddictionKit.getCurrentUser());
        countEnded();
    }

    @Test
    public void holidaysGiveMinorsThreeHours() throws Exception {
        long holiday = beijing("2026-10-01T10:00:00");
        FcmApi.setTime(holiday);
        FcmApi.setAccountType("holiday-minor", 2);
        // On this holiday a type 2 minor is told 180 minutes remain, against 90 on an ordinary
        // day.
        assertTrue(enter("holiday-minor").endsWith("还剩余 180 分钟，请注意适当休息。"));
        // The same allowance the kit works out while offline, from the config of get_config.
        com.taptap.antiaddiction.entity.ChildProtectedConfig config =
                AntiAddictionSettings.getInstance().getCommonConfig().childProtectedConfig;
        // The same config gives 3 h on the holiday, 90 minutes a week later, and 60 minutes for
        // account type 5 on the holiday.
        assertEquals(3 * 3600, TimeUtil.getAntiAddictionTime(2, config, holiday));
        assertEquals(90 * 60, TimeUtil.getAntiAddictionTime(2, config, beijing("2026-10-08T10:00:00")));
        assertEquals(60 * 60, TimeUtil.getAntiAddictionTime(5, config, holiday));
        AntiAddictionKit.logout();
    }

    @Test
    public void entryDependsOnVerificationAgeAndNight() throws Exception {
        FcmApi.setTime(beijing("2026-03-13T23:00:00"));
        FcmApi.setAccountType("adult", 4);
        // At 23:00 an adult of type 4 enters with no tip, so enter returns code 500.
        assertEquals("code:500", enter("adult"));
        // Connection-state entries are dropped so that only the callback codes are compared, in
        // order.
        calls.removeIf(c -> c.startsWith("ws:"));
        assertEquals("[code:1040, code:500]", calls.toString());
        calls.clear();
        FcmApi.setAccountType("minor", 1);
        // A minor of type 1 is refused inside the night window with a strict tip and code 1050.
        assertEquals("tip:STATE_CHILD_ENTER_STRICT:1:您今日已累计游戏 0 分钟。根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。",
                enter("minor"));
        waitFor(c -> c.equals("code:1050"));
        calls.clear();
        // The id "unverified", given no account type here, gets the limit tip with flag 1 and code
        // 1030.
        assertEquals("tip:STATE_ENTER_LIMIT:1:根据国家相关规定，每日 22 点至次日 8 点为健康保护时段，当前无法进入游戏。",
                enter("unverified"));
        waitFor(c -> c.equals("code:1030"));
        AntiAddictionKit.logout();
    }

    @Test
    public void minorsPaysAreCheckedAndRecorded() throws Exception {
        FcmApi.setTime(beijing("2026-03-14T12:00:00"));
        FcmApi.setAccountType("paying-minor", 2);
        enter("paying-minor");
        calls.clear();
        // Amounts are in hundredths of the tip's unit: 6000 exceeds the single-pay limit of 50
        // shown, i.e. 5000, so the limit tip and code 1025 follow.
        AntiAddictionKit.checkPayLimit(6000);
        assertEquals("tip:STATE_PAY_LIMIT:1:根据国家相关规定，您单次充值不能超过 50 元。",
                waitFor(c -> c.startsWith("tip:")));
        waitFor(c -> c.equals("code:1025"));
        // Exactly 5000 is allowed and answered with 1020.
        AntiAddictionKit.checkPayLimit(5000);
        waitFor(c -> c.equals("code:1020"));
        // Each recorded pay is answered with 3000; four pays of 5000 make 20000, the monthly limit
        // of 200.
        AntiAddictionKit.paySuccess(5000);
        waitFor(c -> c.equals("code:3000"));
        for (int i = 0; i < 3; i++) {
            calls.clear();
            AntiAddictionKit.paySuccess(5000);
            waitFor(c -> c.equals("code:3000"));
        }
        calls.clear();
        // With the month's limit used up, even 100 is refused and the tip shows 0.00 left.
        AntiAddictionKit.checkPayLimit(100);
        assertEquals("tip:STATE_PAY_LIMIT:1:根据国家相关规定，您本月充值不能超过 200 元，本月还可充值 0.00 元。",
                waitFor(c -> c.startsWith("tip:")));
        AntiAddictionKit.logout();
    }
}
