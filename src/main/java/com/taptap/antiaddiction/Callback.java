/*
 * Two-method callback that receives either a response string or a failure message.
 */
package com.taptap.antiaddiction;

public interface Callback {
    void onSuccess(String response);

    void onFail(String msg);
}
