// Stand-in for the TDS common library's com.tds.common.reactor.transformer.FlowCall (one asynchronous flow step).
package com.tds.common.reactor.transformer;

public interface FlowCall<T> {
    void enqueue(FlowCallback<T> callback);

    FlowCall<T> clone();
}
