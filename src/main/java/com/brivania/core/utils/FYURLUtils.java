package com.brivania.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL 编码工具
 */
public class FYURLUtils {

    /**
     * 整串按 UTF-8 做 URL 编码, 如 "a=1&b=x y" 编为 "a%3D1%26b%3Dx+y"
     */
    public static String urlEncode(String str) {
        try {
            // The whole string is encoded, "=" and "&" too; spaces become "+" as in form encoding.
            return URLEncoder.encode(FYStringUtils.clearNull(str), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
