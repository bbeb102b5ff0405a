// Stand-in for the TDS common library's com.tds.common.reactor.exceptions.FlowException (a failed flow step, with a code).
package com.tds.common.reactor.exceptions;

public class FlowException extends Exception {
    public final int code;

    public FlowException(int code, String message) {
        super(message);
        this.code = code;
    }
}
