/*
 * Launches TapTapActivity to show the forum and relays its appear and disappear local broadcasts
 * to one static listener. Every overload fills defaults into a Config, and the Config overload
 * turns it into Intent extras. The listener and the current receiver are static state shared by
 * all calls. The listener is read only when a broadcast arrives, so it can be set before or after
 * opening. At most one receiver is registered at a time: each open replaces the previous one, and
 * a disappear broadcast removes it.
 */
package com.taptap.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

public class TapTapSdk {
    /**
     * Sent as the "orientation" extra; landscape is the default for the shorter overloads and for
     * Config.
     */
    public static int ORIENTATION_PORTRAIT = 1;
    public static int ORIENTATION_LANDSCAPE = 0;

    /**
     * Both actions are received through LocalBroadcastManager, so only broadcasts sent inside this
     * app process reach the receiver.
     */
    static final String TAP_FORUM_APPEAR_ACTION = "appear.forum.taptap.action";
    static final String TAP_FORUM_DISAPPEAR_ACTION = "disappear.forum.taptap.action";

    /**
     * When this is null, appear and disappear broadcasts are received but dropped.
     */
    protected static TapTapSdkListener tapTapSdkListener;
    /**
     * Holds the one registered receiver, or null when none is registered.
     */
    protected static BroadcastReceiver broadcastReceiver = null;

    public static void setListener(TapTapSdkListener listener) {
        TapTapSdk.tapTapSdkListener = listener;
    }

    public static void openTapTapForum(Activity activity, String appId) {
        openTapTapForum(activity, appId, ORIENTATION_LANDSCAPE);
    }

    public static void openTapTapForum(Activity activity, String appId, int orientation) {
        openTapTapForum(activity, appId, orientation, null);
    }

    public static void openTapTapForum(Activity activity, String appId, int orientation, String forumPath) {
        openTapTapForum(activity, appId, orientation, forumPath, null);
    }

    /**
     * Site keeps the Config default "cn" here; only the Config overload lets a caller change it.
     */
    public static void openTapTapForum(Activity activity, String appId, int orientation, String forumPath, Locale locale) {
        Config config = new Config();
        config.appid = appId;
        config.orientation = orientation;
        config.uri = forumPath;
        config.locale = locale;

        openTapTapForum(activity, config);
    }

    public static void openTapTapForum(Activity activity, Config config) {
        Intent intent = new Intent();
        intent.setClass(activity, TapTapActivity.class);
        intent.putExtra("type", "forum");
        intent.putExtra("app_id", config.appid);
        intent.putExtra("orientation", config.orientation);
        // Null optional fields are left out, so the Intent has no key for them rather than a null
        // value.
        if (config.uri != null) {
            intent.putExtra("uri", config.uri);
        }
        if (config.locale != null) {
            intent.putExtra("locale", config.locale);
        }
        if (config.site != null) {
            intent.putExtra("site", config.site);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(TAP_FORUM_APPEAR_ACTION);
        filter.addAction(TAP_FORUM_DISAPPEAR_ACTION);
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // Removing the earlier receiver stops two opens in a row from firing the listener twice
        // for each broadcast.
        if(broadcastReceiver != null) localBroadcastManager.unregisterReceiver(broadcastReceiver);

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null && tapTapSdkListener != null) {
                    if(action.equals(TAP_FORUM_APPEAR_ACTION)) {
                        tapTapSdkListener.onForumAppear();
                    }
                    else if(action.equals(TAP_FORUM_DISAPPEAR_ACTION)) {
                        tapTapSdkListener.onForumDisappear();
                        // Removing the receiver here means a later open starts with no stale
                        // receiver.
                        localBroadcastManager.unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                    }
                }
            }
        };

        // Registering before startActivity makes sure the receiver is in place before the forum
        // screen can send its appear broadcast.
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        activity.startActivity(intent);
    }

    public static class Config {
        public String appid = "";

        public int orientation = ORIENTATION_LANDSCAPE;

        public String uri = null;

        public Locale locale = null;

        /**
         * Sent as the "site" extra unless a caller sets it to null.
         */
        public String site = "cn";
    }


    public interface TapTapSdkListener {
        void onForumAppear();
        void onForumDisappear();
    }

}
