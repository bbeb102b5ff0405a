/*
 * Reads device facts: a name built from model and brand, the OS release string, and the screen
 * size in pixels. getScreenSize picks a size query by API level and then uses pickWidth and
 * pickHeight to swap the two values when the display is rotated by 90 or 270 degrees.
 */
package com.tds.tapdb.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * The {@code DeviceInfo} use to get device info: screen & device name & sys version.
 */
public class DeviceInfo {

    private static int pickHeight(int rotation, int w, int h) {
        int selectedHeight = 0;
        // Rotations 0 and 2 keep the raw height, while 1, 3 and any other value take the raw
        // width, because those sizes were measured sideways.
        switch (rotation) {
            case 0:
            case 2:
                selectedHeight = h;
                break;

            case 1:
            case 3:
            default:
                selectedHeight = w;
                break;
        }

        return selectedHeight;
    }

    private static int pickWidth(int rotation, int w, int h) {
        int selectedWidth = 0;
        switch (rotation) {
            case 0:
            case 2:
                selectedWidth = w;
                break;

            case 1:
            case 3:
            default:
                selectedWidth = h;
                break;
        }

        return selectedWidth;
    }

    public static String getDeviceName() {
        String model = (!TextUtils.isEmpty(Build.MODEL)) ?  Build.MODEL : "unknown";
        String brand = (!TextUtils.isEmpty(Build.BRAND))?Build.BRAND: "unknown";
        // Model comes first and then brand, and each is replaced by "unknown" when it is null or
        // empty.
        return model + " " + brand;
    }

    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];
        try {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            Point outSize = new Point();
            int realWidth = 0;
            int realHeight = 0;
            int sdkInt = Build.VERSION.SDK_INT;
            // Level 17 and up reports the full real size; levels 13 to 16 use getSize, and older
            // levels use the deprecated width and height getters.
            if(sdkInt >= 17) {
                display.getRealSize(outSize);
                realWidth = outSize.x;
                realHeight = outSize.y;
            } else if(sdkInt < 13) {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
            } else {
                display.getSize(outSize);
                realWidth = outSize.x;
                realHeight = outSize.y;
            }

            // For example, a real size of 2340 by 1080 at rotation 1 gives a width of 1080 and a
            // height of 2340.
            size[0] = pickWidth(rotation, realWidth, realHeight);
            size[1] = pickHeight(rotation, realWidth, realHeight);
        } catch (Exception e) {
            // The fallback takes the display metrics as they are, without the rotation swap, and
            // when resources are null the result stays {0, 0}.
            if(context.getResources() != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                size[0] = dm.widthPixels;
                size[1] = dm.heightPixels;
            }
        }

        return size;
    }

    public static String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        return release == null?"UNKNOWN":release;
    }

}
