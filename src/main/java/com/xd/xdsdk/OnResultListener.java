package com.xd.xdsdk;

/**
 * A result with a code and a text. XDCore turns each one into a message for its main handler;
 * the SDK's screens and services report through it too.
 */
public interface OnResultListener {
    /**
     * code says which result this is; msg carries its text.
     */
    void onResult(int code, String msg);
}
