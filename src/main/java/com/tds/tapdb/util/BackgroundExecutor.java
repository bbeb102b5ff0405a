/*
 * Runs submitted tasks on one background thread, one at a time in the order they arrive, while the
 * unbounded queue holds any tasks waiting behind the current one.
 */
package com.tds.tapdb.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The {@code BackgroundExecutor} will handle tasks in the background.
 */
public final class BackgroundExecutor {
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1,1,0,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
    static {
        executor.allowsCoreThreadTimeOut();
    }

    public static void submit(Runnable runnable) {
        executor.submit(runnable);
    }

}
