// Stand-in for the TapDB analytics SDK com.tds.tapdb.sdk.TapDB: no analytics host is named in the code, so each
// call (init, user with login type, name, level, server, charge) is written to the Android log under the tag "TapDB".
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

public class TapDB {

    private static final String TAG = "TapDB";

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        Log.i(TAG, "init client " + clientId + " channel " + channel + " version " + gameVersion);
    }

    public static void setUser(String userId) {
        Log.i(TAG, "user " + userId);
    }

    public static void setUser(String userId, LoginType loginType) {
        Log.i(TAG, "user " + userId + " " + loginType);
    }

    public static void setName(String name) {
        Log.i(TAG, "name " + name);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "level " + level);
    }

    public static void setServer(String server) {
        Log.i(TAG, "server " + server);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        Log.i(TAG, "charge " + orderId + " " + product + " " + amount + " " + currencyType + " " + payment);
    }
}
