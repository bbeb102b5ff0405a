/*
 * Single-method listener that receives an integer state code and a string parameter.
 */
package com.taptap.antiaddiction;

public interface OnResultListener {
    void onResult(int state, String param);
}
