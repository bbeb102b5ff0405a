package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * Hands a click to the wrapped listener, dropping clicks that follow the last handed one within
 * MIN_CLICK_INTERVAL ms, so a double tap does not start a login twice.
 */
public class XDClickProxy implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;
    private View.OnClickListener origin;
    /**
     * Starting at minus the interval lets the first click through even when uptime is under 500
     * ms.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public XDClickProxy(View.OnClickListener origin) {
        this.origin = origin;
    }

    @Override
    public void onClick(View v) {
        // uptimeMillis does not follow changes to the wall clock, so setting the clock cannot
        // block or release clicks.
        long now = SystemClock.uptimeMillis();
        // The window counts from the last click handed on, not the last tap: taps at 0, 400 and
        // 600 ms pass at 0 and 600.
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            origin.onClick(v);
        }
    }
}
