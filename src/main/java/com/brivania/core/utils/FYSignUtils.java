/*
 * Builds request signatures from a parameter map by sorting its keys, joining them as key=value
 * pairs separated by &, and URL-encoding the result. sign and signV2 first try to decrypt the
 * given secretKey together with FYCedar.getSecret(). They then append & and the secret, unencoded,
 * and return the MD5 of that text. rsaSign hashes the encoded pairs alone and signs the hash with
 * a private key. Each returns "" for a null or empty map.
 */
package com.brivania.core.utils;

import com.brivania.cedar.FYCedar;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FYSignUtils {


    /**
     * 生成签名串
     *
     * @param params    所有需要加密的数据，一定不要放入不需要加密的参数，比如说sign
     * @param secretKey 密钥
     * @return sign字符串
     */
    public static String sign(Map<String, String> params, String secretKey) {
        if (params == null || params.isEmpty()) return "";


        // Sorting makes the output independent of the map's iteration order; for example, {b=2,
        // a=1} becomes a=1&b=2.
        List<String> keys = new ArrayList<>();
        for (String key : params.keySet()) {
            keys.add(key);
        }
        // 排序
        Collections.sort(keys);
        StringBuilder signBuilder = new StringBuilder();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Each value passes through FYStringUtils.clearNull before joining.
            String value = FYStringUtils.clearNull(params.get(key));
            signBuilder.append(key).append("=").append(value);
            // A separator is added only when another key follows, so there is no trailing &.
            if (iterator.hasNext()) signBuilder.append("&");
        }

        String oldSecretKey = FYCedar.getSecret();
        try { // 解密原本的密钥
            // Only a non-empty decryption result replaces secretKey.
            String newSecretKey = FYAESUtil.decrypt(oldSecretKey, secretKey);
            if (!FYStringUtils.isEmpty(newSecretKey)) {
                secretKey = newSecretKey;
            }
        } catch (GeneralSecurityException e) { // 解密出现异常，则使用原来的密钥
            e.printStackTrace();
        }

        // 对参数进行编码格式的处理
        String encode = FYURLUtils.urlEncode(signBuilder.toString()) + "&" + secretKey;
        FYLog.d(FYURLUtils.urlEncode(signBuilder.toString()));

        // 对编码好的参数进行md5加密
        return FYMD5Utils.md5(encode);
    }

    /**
     * Gives the same digest as sign for the same inputs, except that String.valueOf runs first, so
     * a null value becomes the text "null" before clearNull.
     */
    public static String signV2(Map<String, String> params, String secretKey) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        List<String> keys = new ArrayList<>();
        for (String key : params.keySet()) {
            keys.add(key);
        }
        // 排序
        Collections.sort(keys);
        StringBuilder signBuilder = new StringBuilder();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = FYStringUtils.clearNull(String.valueOf(params.get(key)));
            signBuilder.append(key).append("=").append(value);
            if (iterator.hasNext()) signBuilder.append("&");
        }

        String encode = FYURLUtils.urlEncode(signBuilder.toString());
        String originSecretKey = FYCedar.getSecret();

        try { // 解密原本的密钥
            String newSecretKey = FYAESUtil.decrypt(originSecretKey, secretKey);
            if (!FYStringUtils.isEmpty(newSecretKey)) {
                secretKey = newSecretKey;
            }
        } catch (GeneralSecurityException e) { // 解密出现异常，则使用原来的密钥
            e.printStackTrace();
        }

        return FYMD5Utils.md5(encode + "&" + secretKey);
    }

    public static String rsaSign(Map<String, String> map, String privateKey) {
        if (map == null || map.isEmpty()) return "";

        List<String> keys = new ArrayList<>();

        for (String key : map.keySet()) {
            keys.add(key);
        }

        Collections.sort(keys);

        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // Values are appended as-is, and StringBuilder writes a null value as "null".
            String value = map.get(key);
            builder.append(key).append("=").append(value);
            if (iterator.hasNext()) {
                builder.append("&");
            }
        }

        String encode = FYURLUtils.urlEncode(builder.toString());

        FYLog.d(encode);

        // This MD5 string, as UTF-8 bytes, is what gets signed, not the pairs themselves.
        String md5 = FYMD5Utils.md5(encode);

        FYLog.d(md5);

        try {
            // Any exception while encoding or signing yields "".
            return FYRSAUtils.sign(md5.getBytes("UTF-8"), privateKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
