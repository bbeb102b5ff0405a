package com.taptap.forum.proxy;

/**
 * Passed to TapTapLoginCallbackInterceptor, the handler of a dynamic proxy for the login callback
 * class.
 */
public interface ITapTapLoginCallbackProxy {

    /**
     * The callback to invoke if the login is successful.
     */
    void onSuccess();

    /**
     * The callback to invoke if login is canceled.
     */
    void onCancel();

    /**
     * The callback to invoke if login fails.
     *
     * @param throwable A throwable thrown by the login.
     */
    void onError(Throwable throwable);

}
