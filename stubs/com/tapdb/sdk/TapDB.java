// Stand-in for the TapDB analytics SDK's com.tapdb.sdk.TapDB, which the forum page reaches by reflection for
// onEvent(String, JSONObject): no analytics host is named in the code, so each event is written to the Android log
// under the tag "TapDB".
package com.tapdb.sdk;

import android.util.Log;

import org.json.JSONObject;

public class TapDB {

    public static void onEvent(String eventName, JSONObject properties) {
        Log.i("TapDB", "event " + eventName + " " + properties);
    }
}
