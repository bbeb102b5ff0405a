/*
 * Holds one process-wide map of device identifier headers, filled by init from a context. init
 * must run first: the map starts empty, and getCommonHeaders returns that same live map, so later
 * changes show through earlier references.
 */
package com.tds.moment;

import android.content.Context;
import android.text.TextUtils;

import com.tds.moment.utils.DeviceUtils;
import com.tds.moment.utils.GUIDHelper;

import java.util.HashMap;
import java.util.Map;

public class NetConfig {

    private boolean initialized = false;

    public static final String HEADER_ANDROID_ID= "Android-ID";
    public static final String HEADER_DEVICE_ID= "Device-ID";
    private Map<String, String> commonHeaders = new HashMap<>();

    /**
     * The holder class loads on the first getInstance call, which makes creation lazy and one-time
     * under JVM class initialization.
     */
    private static class Holder {
       static NetConfig INSTANCE = new NetConfig();
    }

    public static NetConfig getInstance () {
      return Holder.INSTANCE;
    }

    public void init(Context context) {
        // Must precede makeCommonHeaders, which reads the UID from this helper.
        GUIDHelper.INSTANCE.init(context);
        initialized = true;
        makeCommonHeaders(context);
    }

    private void makeCommonHeaders(Context context) {
        String android_id = DeviceUtils.getAndroidId(context);
        String deviceId = GUIDHelper.INSTANCE.getUID();

        // Empty or null identifiers are left out rather than sent as blank headers.
        if (!TextUtils.isEmpty(android_id)) {
            commonHeaders.put(HEADER_ANDROID_ID, android_id);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            commonHeaders.put(HEADER_DEVICE_ID, deviceId);
        }
    }

    public Map<String, String> getCommonHeaders() {
        return commonHeaders;
    }
}
