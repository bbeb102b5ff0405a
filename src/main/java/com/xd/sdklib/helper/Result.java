package com.xd.sdklib.helper;

/**
 * An Alipay result status ("9000" paid, "8000" processing, "4000" failed, ...) as posted to
 * XDPayActivity's handler.
 */
public class Result {
    /**
     * This is the raw status string, so compare it with equals.
     */
    private String result;

    public Result(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
