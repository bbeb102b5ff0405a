package com.brivania.core.api;

/**
 * FYOAIDHelper 反射 OAID SDK 的结果回调
 */
public interface FYOAIDReflectInterface {

    /**
     * Called with the OAID got by reflection.
     */
    void onOAIDReflect(String oaid);

    void onOAIDReflectError(String msg);
}
