// Stand-in for the TDS common library's repackaged RxJava 1: com.tds.common.reactor.schedulers.Schedulers
// (io: a shared pool of daemon threads; newThread: one new thread per task).
package com.tds.common.reactor.schedulers;

import com.tds.common.reactor.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Schedulers {

    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tds-io");
        t.setDaemon(true);
        return t;
    });

    public static Scheduler io() {
        return IO_POOL::execute;
    }

    public static Scheduler newThread() {
        // One thread per task here; a worker of RxJava 1's newThread runs all its tasks in order
        // on one thread.
        return work -> {
            Thread t = new Thread(work, "tds-new-thread");
            t.setDaemon(true);
            t.start();
        };
    }
}
