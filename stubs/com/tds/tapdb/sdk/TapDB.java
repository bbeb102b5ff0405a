// Stand-in for the TapDB analytics SDK com.tds.tapdb.sdk.TapDB: keeps the game's analytics state (client, channel,
// version, user, login type, name, level, server, charges) in memory and logs each event under the tag "TapDB".
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TapDB {

    private static final String TAG = "TapDB";

    static String clientId;
    static String channel;
    static String gameVersion;
    static String userId;
    static LoginType loginType;
    static String name;
    static int level;
    static String server;
    static final List<String> charges = new ArrayList<>();

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        TapDB.clientId = clientId;
        TapDB.channel = channel;
        TapDB.gameVersion = gameVersion;
        Log.i(TAG, "init client " + clientId + " channel " + channel + " version " + gameVersion);
    }

    public static void setUser(String userId) {
        setUser(userId, LoginType.Custom);
    }

    public static void setUser(String userId, LoginType loginType) {
        TapDB.userId = userId;
        TapDB.loginType = loginType;
        Log.i(TAG, "user " + userId + " " + loginType);
    }

    public static void setName(String name) {
        TapDB.name = name;
        Log.i(TAG, "name " + name);
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        Log.i(TAG, "level " + level);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        Log.i(TAG, "server " + server);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        String charge = orderId + " " + product + " " + amount + " " + currencyType + " " + payment;
        charges.add(charge);
        Log.i(TAG, "charge " + charge);
    }
}
