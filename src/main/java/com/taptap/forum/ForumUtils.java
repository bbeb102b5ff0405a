package com.taptap.forum;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Resource ids by name in the app's package, URL-safe Base64 and dp to px.
 */
public class ForumUtils {

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource has this name.
        return context.getResources()
                .getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * URL-safe Base64 of the UTF-8 bytes, without padding or line breaks.
     */
    public static String encodeToBase64(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static float dip2px(Context context, int dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Returns an unrounded float; the +0.5f rounds only when a caller casts the result to int.
        return dipValue * scale + 0.5f;
    }
}
