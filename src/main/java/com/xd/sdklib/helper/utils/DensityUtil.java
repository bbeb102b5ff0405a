/*
 * Converts density-independent pixels into whole screen pixels.
 */
package com.xd.sdklib.helper.utils;

import android.content.Context;

import com.xd.xdsdk.XDPlatform;

public class DensityUtil {

    /**
     * Uses the SDK's application context (XDPlatform._context).
     */
    public static int dp2px(float dp) {
        return dp2px(XDPlatform._context, dp);
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values, so 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }
}
