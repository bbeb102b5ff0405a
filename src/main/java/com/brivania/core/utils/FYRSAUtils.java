/*
 * Signs bytes with an RSA private key given as Base64 PKCS#8 text. Errors from a malformed key or
 * an unsupported algorithm propagate to the caller.
 */
package com.brivania.core.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA 签名工具
 */
public class FYRSAUtils {

    /**
     * 用 Base64 编码的 PKCS#8 私钥对数据做 SHA256withRSA 签名, 返回 Base64 签名串
     */
    public static String sign(byte[] data, String privateKey) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        // NO_WRAP returns the signature as a single line.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
