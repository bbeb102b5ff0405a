/*
 * Converts dp to pixels by the screen density.
 */
package com.xd.sdklib.helper;

import android.content.Context;

public class DimenUtil {

    public static int dip2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 5.
        return (int) (dp * density + 0.5f);
    }
}
