// Stand-in for the TapTap login SDK (com.taptap.sdk.AccountGlobalError): a login error with its code and cause.
package com.taptap.sdk;

public class AccountGlobalError {

    public final int code;
    public final Throwable error;

    public AccountGlobalError(int code, Throwable error) {
        this.code = code;
        this.error = error;
    }
}
