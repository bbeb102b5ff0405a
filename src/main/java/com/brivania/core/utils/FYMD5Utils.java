/*
 * Hashes text to a lowercase hex MD5 string, and returns "" when the algorithm or encoding is
 * unavailable.
 */
package com.brivania.core.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具
 */
public class FYMD5Utils {

    /**
     * 字符串(UTF-8)的 MD5, 32 位小写十六进制
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(FYStringUtils.clearNull(str).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff lifts a signed byte into the range 0-255, so %02x always gives two
                // digits: byte -1 becomes 255, printed as "ff". The 16 digest bytes make 32
                // characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
