// Stand-in for the TDS common library's repackaged RxJava 1: com.tds.common.reactor.functions.Action1.
package com.tds.common.reactor.functions;

public interface Action1<T> {
    void call(T t);
}
