// Stand-in for the TDS common library's com.tds.common.reactor.transformer.FlowCallback (result of a flow step).
package com.tds.common.reactor.transformer;

public interface FlowCallback<T> {
    void onSuccess(FlowArbiter.FlowResult<T> result);

    void onError(int code, String message);
}
