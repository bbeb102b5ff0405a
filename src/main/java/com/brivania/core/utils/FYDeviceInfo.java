/*
 * getDeviceUUID returns an identifier kept through FYStorageUtils under FY_DEVICE_UUID. The first
 * call generates a random UUID and stores it, and later calls read that stored value back.
 */
package com.brivania.core.utils;

import java.util.UUID;

/**
 * 设备信息
 */
public class FYDeviceInfo {

    private static final String FY_DEVICE_UUID = "FY_DEVICE_UUID";

    /**
     * 设备唯一ID: 首次调用时生成并存储, 之后一直返回同一个值
     */
    public static String getDeviceUUID() {
        FYStorageUtils storageUtils = new FYStorageUtils();
        String deviceUUID = storageUtils.getString(FY_DEVICE_UUID);
        if (FYStringUtils.isEmpty(deviceUUID)) {
            deviceUUID = UUID.randomUUID().toString();
            storageUtils.setString(FY_DEVICE_UUID, deviceUUID);
        }
        return deviceUUID;
    }
}
