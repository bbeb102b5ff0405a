// Stand-in for the TDS common library's repackaged RxJava 1: com.tds.common.reactor.Scheduler (where work runs).
package com.tds.common.reactor;

/**
 * RxJava 1 has an abstract class handing out Workers instead.
 */
public interface Scheduler {
    void schedule(Runnable work);
}
