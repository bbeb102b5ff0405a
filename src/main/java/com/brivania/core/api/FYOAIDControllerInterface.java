/*
 * Callback for FYOAIDUtil.getOAID that receives either the OAID or an error message.
 */
package com.brivania.core.api;

/**
 * FYOAIDUtil.getOAID 的结果回调
 */
public interface FYOAIDControllerInterface {

    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(String msg);
}
