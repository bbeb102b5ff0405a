/*
 * Reads one application-level meta-data entry from the package manager and returns it as a string.
 */
package com.brivania.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取 AndroidManifest 中 application 的 meta-data
 */
public class FYMetaDataUtils {

    /**
     * 取 meta-data 值, 数字等也转成字符串(如 android:value="1001" 存为整数); 没有该项时返回 null
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A key that is present but holds null counts the same as a missing key.
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            // String.valueOf handles any Bundle value type; a boolean entry, for example, comes
            // back as "true" or "false".
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, the error is logged and the caller gets null, just
            // as for a missing key.
            FYLog.d(e.toString());
            return null;
        }
    }
}
