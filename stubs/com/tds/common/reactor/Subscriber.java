// Stand-in for the TDS common library's repackaged RxJava 1: com.tds.common.reactor.Subscriber (receives an Observable's events).
package com.tds.common.reactor;

/**
 * Unlike RxJava 1, this has no unsubscribing.
 */
public abstract class Subscriber<T> {
    public abstract void onNext(T t);

    public abstract void onError(Throwable e);

    public abstract void onCompleted();
}
