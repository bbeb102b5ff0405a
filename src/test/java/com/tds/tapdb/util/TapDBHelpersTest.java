/*
 * Tests four static helpers under Robolectric. DeviceInfo reads the device name from Build and the
 * screen size from a Context's display metrics. Preconditions enforces text-length limits and
 * builds its exception messages in set formats. BackgroundExecutor runs submitted tasks in the
 * order they were given. TapDBLog writes to the "TapDB" tag only while enabled. The tests share no
 * state except TapDBLog's static enabled flag, which the log test sets explicitly before each
 * check.
 */
package com.tds.tapdb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job D1: the TapDB helpers. */
@RunWith(RobolectricTestRunner.class)
public class TapDBHelpersTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void deviceInfoReadsNameAndScreenFromContext() {
        Context context = RuntimeEnvironment.getApplication();
        // The name is the model first, then the brand, joined by one space.
        assertEquals(Build.MODEL + " " + Build.BRAND, DeviceInfo.getDeviceName());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        assertArrayEquals(new int[]{dm.widthPixels, dm.heightPixels}, DeviceInfo.getScreenSize(context));
        // The qualifiers give a 360dp width at xhdpi, which scales by 2, so the width is 720
        // pixels.
        assertEquals(720, DeviceInfo.getScreenSize(context)[0]);
    }

    @Test
    public void preconditionsKeepTheirLimits() {
        assertEquals("a", Preconditions.checkShortText("a", "x"));
        // 127 characters pass unchanged and 128 fail, so 127 is the largest accepted length.
        assertEquals(127, Preconditions.checkShortText(repeat(127), "x").length());
        expectIllegal(() -> Preconditions.checkShortText(repeat(128), "too long"), "too long");
        // On an empty string the message is fixed and ignores the caller's text "x".
        expectIllegal(() -> Preconditions.checkSmallText("", "x"), "string is empty");
        expectIllegal(() -> Preconditions.checkSmallText(repeat(8), "small"), "small");
        // The tag rule accepts an empty string and lengths up to 63; 64 and 65 are rejected.
        assertTrue(Preconditions.isTagText(""));
        assertFalse(Preconditions.isTagText(repeat(65)));
        assertTrue(Preconditions.isTagText(repeat(63)));
        assertFalse(Preconditions.isTagText(repeat(64)));
        assertEquals("b", Preconditions.selectSequence(true, "a", "b"));
        try {
            Preconditions.checkNotEmptyCollection(Collections.emptyList(), "roles");
            fail();
        } catch (IllegalArgumentException e) {
            // The message is the given name followed by " is empty".
            assertEquals("roles is empty", e.getMessage());
        }
        try {
            Preconditions.checkNotNullMessage(null, "gone");
            fail();
        } catch (NullPointerException e) {
            assertEquals("gone", e.getMessage());
        }
    }

    @Test
    public void backgroundExecutorRunsTasksInOrder() throws Exception {
        StringBuilder order = new StringBuilder();
        // The latch needs two countdowns, so the await passes only after both tasks have run; "12"
        // then proves they ran in submission order.
        CountDownLatch done = new CountDownLatch(2);
        BackgroundExecutor.submit(() -> { order.append('1'); done.countDown(); });
        BackgroundExecutor.submit(() -> { order.append('2'); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("12", order.toString());
    }

    @Test
    public void tapDBLogSwitchesOnAndOff() {
        // Clears logs left by earlier tests so that only this test's entries are counted.
        ShadowLog.clear();
        TapDBLog.setEnabled(false);
        TapDBLog.logError("hidden");
        assertTrue(ShadowLog.getLogsForTag("TapDB").isEmpty());
        TapDBLog.setEnabled(true);
        TapDBLog.logException(new RuntimeException("shown"));
        TapDBLog.logException(null);
        // The null exception adds no entry, so the count stays at the one from "shown".
        assertEquals(1, ShadowLog.getLogsForTag("TapDB").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("TapDB").get(0).type);
        assertEquals("error ----- message: shown", ShadowLog.getLogsForTag("TapDB").get(0).msg);
    }

    /**
     * Builds n copies of 'x'; n of 0 gives an empty string.
     */
    private static String repeat(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append('x');
        return sb.toString();
    }

    /**
     * Fails if the runnable returns normally. Only IllegalArgumentException is caught, so any
     * other exception fails the test as an error.
     */
    private static void expectIllegal(Runnable r, String message) {
        try {
            r.run();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
