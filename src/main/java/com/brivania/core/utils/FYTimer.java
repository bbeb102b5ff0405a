/*
 * Counts seconds in steps of intervalSecond on a java.util.Timer thread and reports to a listener
 * on the main thread. Each run of the task adds the interval to currentSecond and posts message 0
 * for a tick. Once currentSecond reaches finishSecond, the task stops the timer and posts 1
 * instead, and MyHandler turns these codes into onTick and onFinish. The settings are plain
 * fields, so the interval must be set before start(), and start() and stop() do not reset
 * currentSecond.
 */
package com.brivania.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class FYTimer {
    /**
     * 365 days in seconds, used as the default finishSecond.
     */
    public static final int YEAR = 31536000;
    // 结束间隔 秒
    private int finishSecond = YEAR;
    // 触发间隔 秒
    private int intervalSecond = 1;
    // 当前时间 秒
    private int currentSecond = 0;

    private FYTimerListener listener;
    private Timer mTimer = new Timer();
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * posts.
     */
    private Handler mHandler = new MyHandler(Looper.getMainLooper());

    public void start() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Example: interval 1, finish 3 and current 0 give ticks at 1 s and 2 s; the run
                // at 3 s reaches 3 and finishes, so there are two onTick calls and then one
                // onFinish.
                currentSecond = currentSecond + intervalSecond;
                if (currentSecond >= finishSecond) {
                    // After cancel the finish message takes the place of the last tick, so no
                    // onTick follows onFinish.
                    stop();
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                    return;
                }

                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        };
        // The first run comes one interval after start, then once per interval; both values are in
        // milliseconds.
        mTimer.scheduleAtFixedRate(task, intervalSecond * 1000, intervalSecond * 1000);
    }

    public void stop() {
        // A cancelled Timer cannot be rescheduled, so a fresh one takes its place for a later
        // start().
        mTimer.cancel();
        mTimer = new Timer();
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper serverLooper) {
            super(serverLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The listener is read when each message is handled, so one set after start()
                    // still gets the later callbacks.
                    if (listener != null) {
                        listener.onTick();
                    }
                    break;
                case 1:
                    if (listener != null) {
                        listener.onFinish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public interface FYTimerListener {
        void onTick();

        void onFinish();
    }

    public int getFinishSecond() {
        return finishSecond;
    }

    public void setFinishSecond(int finishSecond) {
        this.finishSecond = finishSecond;
    }

    public int getIntervalSecond() {
        return intervalSecond;
    }

    public void setIntervalSecond(int intervalSecond) {
        this.intervalSecond = intervalSecond;
    }

    public int getCurrentSecond() {
        return currentSecond;
    }

    public void setCurrentSecond(int currentSecond) {
        this.currentSecond = currentSecond;
    }

    public FYTimerListener getListener() {
        return listener;
    }

    public void setListener(FYTimerListener listener) {
        this.listener = listener;
    }
}
