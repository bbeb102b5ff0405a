// Stand-in for the TDS common library's ISC: com.tds.common.isc.IscException (no such service/method, or the call failed).
package com.tds.common.isc;

public class IscException extends Exception {

    public IscException(String message) {
        super(message);
    }

    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
