// Stand-in for the TDS common library's com.tds.common.bridge.utils.BridgeJsonHelper (objects to JSON text for the bridge).
package com.tds.common.bridge.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

public class BridgeJsonHelper {

    public static String object2JsonString(Object object) {
        if (object instanceof Map) {
            return new JSONObject((Map<?, ?>) object).toString();
        }
        if (object instanceof Collection) {
            return new JSONArray((Collection<?>) object).toString();
        }
        return String.valueOf(JSONObject.wrap(object));
    }
}
