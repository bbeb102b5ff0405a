// Stand-in for the TapTap friends SDK (com.taptap.ttos.TapFriends), a plain stand-in reached by reflection from
// com.xd.sdklib.helper.api.TapFriendsHelper: it keeps the client it was started with and the role that is online
// (with the player's token) and logs each change under the tag "TapFriends".
package com.taptap.ttos;

import android.app.Activity;
import android.util.Log;

public class TapFriends {

    private static final String TAG = "TapFriends";

    private static String clientId;
    private static String onlineRole;

    public static synchronized void init(Activity activity, String client, String appKey, boolean debug) {
        clientId = client;
        Log.i(TAG, "init " + clientId);
    }

    public static synchronized void online(String token, String roleId, String name, String icon) {
        onlineRole = roleId;
        Log.i(TAG, "online " + token + " " + roleId + " " + name + " " + icon);
    }

    public static synchronized void online(String token, String roleId, String name, String icon, String extra) {
        onlineRole = roleId;
        Log.i(TAG, "online " + token + " " + roleId + " " + name + " " + icon + " " + extra);
    }

    public static synchronized void offline() {
        Log.i(TAG, "offline " + onlineRole);
        onlineRole = null;
    }
}
