package com.xd.xdsdk;

/**
 * The game's callback, set once with XDSDK.setCallback. XDCore's main handler calls one of these
 * on the main thread for each result code.
 */
public interface XDCallback {
    /**
     * All of these run on the main thread, so long work here holds up the UI.
     */
    void onInitSucceed();

    void onInitFailed(String msg);

    void onLoginSucceed(String token);

    void onLoginFailed(String msg);

    void onLoginCanceled();

    void onLogoutSucceed();

    void onPayCompleted();

    void onPayFailed(String msg);

    void onPayCanceled();

    void onGuestBindSucceed(String token);

    void onGuestBindFailed(String msg);

    void onRealNameSucceed();

    void onRealNameFailed(String msg);

    void onProtocolAgreed();

    void onProtocolOpenSucceed();

    void onProtocolOpenFailed(String msg);

    /**
     * Unlike the other successes, the Tap bind passes a message text.
     */
    void onBindTaptapSucceed(String msg);
}
