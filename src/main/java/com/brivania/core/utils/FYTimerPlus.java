/*
 * Counts seconds the same way as FYTimer, driven by a ScheduledExecutorService instead of a Timer.
 * Each run adds intervalSecond to currentSecond and posts message 0 to MyHandler on the main
 * looper for onTick. Once finishSecond is reached, the run stops the executor and posts 1 for
 * onFinish. The state lives in plain fields shared between the executor thread and callers, and
 * currentSecond carries over between start() calls unless it is set again.
 */
package com.brivania.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FYTimerPlus {
    public static final int YEAR = 31536000;
    // 结束间隔 秒
    private int finishSecond = YEAR;
    // 触发间隔 秒
    private int intervalSecond = 1;
    // 当前时间 秒
    private int currentSecond = 0;

    private FYTimerPlusListener listener;
    /**
     * One worker thread, so runs of the task never overlap.
     */
    private ScheduledExecutorService scheduleExecutor = Executors.newScheduledThreadPool(1);
    private Handler mHandler = new MyHandler(Looper.getMainLooper());

    public void start() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Example: interval 2, finish 5 and current 0 give ticks at 2 s and 4 s; the run
                // at 6 s reaches 6, which is at least 5, so it finishes.
                currentSecond = currentSecond + intervalSecond;
                if (currentSecond >= finishSecond) {
                    // As in FYTimer, the finish message takes the place of the last tick.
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

        if (scheduleExecutor != null) {
            // After stop() a fresh executor is in place, so a later start() schedules again. The
            // period must be positive or scheduling throws.
            scheduleExecutor.scheduleAtFixedRate(runnable, intervalSecond, intervalSecond, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (scheduleExecutor != null) {
            // shutdown() does not interrupt the run that called stop(), so that run still posts
            // its finish message. With the executor's default policy, later periodic runs are not
            // started.
            scheduleExecutor.shutdown();
            scheduleExecutor = Executors.newScheduledThreadPool(1);
        }
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper serverLooper) {
            super(serverLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0 and 1 are the codes the runnable posts; any other code is ignored.
            switch (msg.what) {
                case 0:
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

    public interface FYTimerPlusListener {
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

    public FYTimerPlusListener getListener() {
        return listener;
    }

    /**
     * The listener is read on the main thread as each message is handled, so one set after start()
     * still receives later callbacks.
     */
    public void setListener(FYTimerPlusListener listener) {
        this.listener = listener;
    }
}
