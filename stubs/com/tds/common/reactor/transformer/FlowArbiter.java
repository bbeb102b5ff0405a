// Stand-in for the TDS common library's com.tds.common.reactor.transformer.FlowArbiter; only its FlowResult
// (code and data of a finished flow step) is used.
package com.tds.common.reactor.transformer;

public class FlowArbiter {

    public static class FlowResult<T> {
        public final int code;
        public final T data;

        public FlowResult(int code, T data) {
            this.code = code;
            this.data = data;
        }
    }
}
