package com.xd.sdk.ui;

import android.content.Context;

import com.xd.xdsdk.XDPlatform;

/**
 * Resource ids by name from the app's package (0 when there is no such resource). The forms
 * without a Context use XDPlatform._context, the game's activity.
 */
public class Res {

    public static int id(String name) {
        return id(XDPlatform._context, name);
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int layout(String name) {
        return layout(XDPlatform._context, name);
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int drawable(String name) {
        return drawable(XDPlatform._context, name);
    }

    public static int drawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    /**
     * style and anim have no Context form, so they need XDPlatform._context to be set.
     */
    public static int style(String name) {
        return get(XDPlatform._context, name, "style");
    }

    public static int anim(String name) {
        return get(XDPlatform._context, name, "anim");
    }

    /**
     * getIdentifier looks resources up by name at run time, so a misspelt name or wrong type only
     * shows up as 0 here.
     */
    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
