// Stand-in for the XD ad SDK (com.xd.ads.XDAdSdk), a plain stand-in reached by reflection from
// com.xd.sdklib.helper.AdSdkUtill: it keeps the client, channel and debug flag it is given and records each
// action and session event it is told of, in memory (logged when debug is on).
package com.xd.ads;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class XDAdSdk {

    private static final String TAG = "XDAdSdk";

    private static String clientId;
    private static String channel;
    private static String channelName;
    private static boolean isDebug;
    private static final List<String> actions = new ArrayList<>();

    public static synchronized void init(Context context, String xdClientId, String adChannel, String adChannelName) {
        clientId = xdClientId;
        channel = adChannel;
        channelName = adChannelName;
        record("init " + clientId + " " + channel + " " + channelName);
    }

    public static synchronized void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static synchronized void logAction(int action, String parameter) {
        record(action + " " + parameter);
    }

    public static synchronized void logSessionAction(int action, Context context) {
        record(action + " session");
    }

    private static void record(String action) {
        actions.add(action);
        if (isDebug) {
            Log.d(TAG, action);
        }
    }
}
