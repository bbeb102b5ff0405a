/*
 * Wraps XDSDKHelper.getCurrentTapToken as a FlowCall: enqueue starts the request and routes the
 * handler's result into the FlowCallback.
 */
package com.tds.moment.flow;

import com.tds.common.reactor.transformer.FlowArbiter;
import com.tds.common.reactor.transformer.FlowCall;
import com.tds.common.reactor.transformer.FlowCallback;
import com.tds.moment.XDSDKHelper;

public class GetTapTokenByXDSDKFlow<T> implements FlowCall<T> {

    final boolean useCache;

    public GetTapTokenByXDSDKFlow(boolean useCache) {
        this.useCache = useCache;
    }

    @Override
    public void enqueue(FlowCallback<T> callback) {
        XDSDKHelper.getCurrentTapToken(useCache, new XDSDKHelper.InvokeHandler() {
            @Override
            public void onResult(int code, String resultDesc) {
                // Only code 0 is success, wrapped with its result string; -1 from reflection
                // failures goes to onError. If the SDK probe fails, neither callback fires.
                if (code == 0) {
                    FlowArbiter.FlowResult result = new FlowArbiter.FlowResult<>(code, resultDesc);
                    callback.onSuccess(result);
                } else {
                    callback.onError(code, resultDesc);
                }
            }
        });
    }

    @Override
    public FlowCall<T> clone() {
        return new GetTapTokenByXDSDKFlow<>(useCache);
    }
}
