// Stand-in for the TDS common library's repackaged RxJava 1: com.tds.common.reactor.Observable. Nothing runs until
// subscribe; subscribeOn moves the work to a scheduler, observeOn delivers the events on one; after onError or
// onCompleted no more events reach the subscriber; an exception thrown by the work becomes onError.
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;

public class Observable<T> {

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    private final OnSubscribe<T> onSubscribe;

    protected Observable(OnSubscribe<T> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public static <T> Observable<T> create(OnSubscribe<T> onSubscribe) {
        return new Observable<>(onSubscribe);
    }

    public final Observable<T> subscribeOn(final Scheduler scheduler) {
        return create(new OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        unsafeSubscribe(subscriber);
                    }
                });
            }
        });
    }

    /**
     * Each event is scheduled as a separate task, so order holds only if the scheduler runs tasks
     * in order; RxJava 1's observeOn queues events and delivers them in sequence.
     */
    public final Observable<T> observeOn(final Scheduler scheduler) {
        return create(new OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                unsafeSubscribe(new Subscriber<T>() {
                    @Override
                    public void onNext(final T t) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                subscriber.onNext(t);
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                subscriber.onError(e);
                            }
                        });
                    }

                    @Override
                    public void onCompleted() {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * This stub returns nothing, so a subscription can't be cancelled; in RxJava 1, subscribe
     * returns a Subscription that can unsubscribe.
     */
    public final void subscribe(final Action1<? super T> onNext, final Action1<Throwable> onError) {
        unsafeSubscribe(new Subscriber<T>() {
            private boolean done;

            @Override
            public void onNext(T t) {
                if (!done) {
                    onNext.call(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (!done) {
                    done = true;
                    onError.call(e);
                }
            }

            @Override
            public void onCompleted() {
                done = true;
            }
        });
    }

    private void unsafeSubscribe(Subscriber<? super T> subscriber) {
        try {
            onSubscribe.call(subscriber);
        } catch (Throwable e) {
            subscriber.onError(e);
        }
    }
}
