/*
 * FYJSONUtils converts between org.json and plain collections. The parsing methods return null
 * instead of throwing. toValue recursively turns nested JSONObject into HashMap, JSONArray into
 * ArrayList and JSONObject.NULL into null, and leaves strings, numbers and booleans as org.json
 * parsed them.
 */
package com.brivania.core.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 与 Map / List 互转, 嵌套的对象和数组也转成 Map 和 List
 */
public class FYJSONUtils {

    /**
     * 字符串转 JSONObject, 不是 JSON 对象时返回 null
     */
    public static JSONObject jsonToJSONObject(String strJSON) {
        try {
            return new JSONObject(strJSON);
        } catch (Exception e) {
            return null;
        }
    }

    public static String mapToJSON(Map map) {
        return new JSONObject(map).toString();
    }

    public static String listToJSON(List list) {
        return new JSONArray(list).toString();
    }

    /**
     * JSON 对象字符串转 Map, 空串或不是 JSON 对象时返回 null
     */
    public static Map jsonToMap(String strJSON) {
        JSONObject jsonObject = jsonToJSONObject(strJSON);
        if (jsonObject == null) {
            return null;
        }
        return toMap(jsonObject);
    }

    /**
     * JSON 数组字符串转 List, 空串或不是 JSON 数组时返回 null
     */
    public static List jsonToList(String strJSON) {
        try {
            // Text that is valid JSON but not an array, such as "{}", also ends up returning null.
            return toList(new JSONArray(strJSON));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map toMap(JSONObject jsonObject) {
        // Keys go into a HashMap, so the order they had in the source text is not kept.
        Map map = new HashMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(jsonObject.opt(key)));
        }
        return map;
    }

    private static List toList(JSONArray jsonArray) {
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(toValue(jsonArray.opt(i)));
        }
        return list;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // As a trace, {"a":[1,{"b":null}]} becomes a map whose key a holds the list [1, {b=null}],
        // with a real Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
