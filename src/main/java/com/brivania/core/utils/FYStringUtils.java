package com.brivania.core.utils;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字符串工具类
 */

public class FYStringUtils {

    private FYStringUtils() {
    }

    /**
     * 获取32位随机数
     *
     * @return 32位随机数
     */
    public static String getRandomUUID() {
        // 32 hex UUID digits plus the seconds timestamp are hashed, so the result length is fixed
        // by the MD5 output rather than by the input.
        String sUUID = String.valueOf(UUID.randomUUID()).replace("-", "");
        sUUID += FYTimeUtils.getTimestamp();
        return FYMD5Utils.md5(sUUID);
    }

    /**
     * 判断字符串是否为null或长度为0
     *
     * @param str 待校验字符串
     * @return {@code true}: null或长度为0<br>{@code false}: 不为null且长度不为0
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static String turnStr(int value) {
        return String.valueOf(value);
    }

    public static String turnStr(float value) {
        return String.valueOf(value);
    }

    public static String turnStr(double value) {
        return String.valueOf(value);
    }

    /**
     * Integer类型字符串表达式
     */
    private static final String REGEX_INTEGER = "^[-\\+]?[\\d]+$";

    /**
     * 判断是否是整数字符串
     */
    public static boolean isInteger(String str) {
        // At least one digit is needed, so "", "+" and "-" do not match; a null str throws
        // NullPointerException from the matcher.
        return Pattern.compile(REGEX_INTEGER).matcher(str).matches();
    }

    /**
     * 字符串是否可用 判断 "1" 返回 TRUE 否则 FALSE
     */
    public static boolean isEnable(String str) {
        if (str == null) {
            return false;
        }
        return "1".equals(str);
    }

    /**
     * 判断是否是json字符串
     */
    public static boolean isJSON(String srtJSON) {
        if (isEmpty(srtJSON)) {
            return false;
        }

        // Accepts either a JSON object or a JSON array; only if both parsers throw is the string
        // rejected.
        try {
            new JSONObject(srtJSON);
        } catch (Exception ex) {
            try {
                new JSONArray(srtJSON);
            } catch (Exception ex2) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清理空字符串
     */
    public static String clearNull(String tip) {
        return tip == null ? "" : tip;
    }
}
