package com.tds.moment;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work for Net and NetSaveImageHelper: a pool for requests whose results are awaited,
 * one serial queue for quiet requests, and the UI thread for results.
 */
public class Async {

    /**
     * Threads are added on demand and idle ones are retired.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * One thread, so quiet requests run one at a time in the order they were submitted.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so results run on the UI thread whatever thread posts them.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnPool(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void runOnQueue(Runnable runnable) {
        QUEUE.execute(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        UI_HANDLER.post(runnable);
    }
}
