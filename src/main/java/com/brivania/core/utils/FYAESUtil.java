/*
 * Both directions derive a 32-byte AES key by hashing the UTF-8 password with SHA-256, and each
 * call builds a fresh Cipher through cipher(). Because of this, text passed to encrypt comes back
 * unchanged from decrypt when the same password is used, and no cipher state is shared between
 * calls.
 */
package com.brivania.core.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密: 密钥为口令的 SHA-256, AES/CBC/PKCS5Padding (IV 全 0), 密文为 Base64
 */
public class FYAESUtil {

    private static final byte[] IV = new byte[16];

    /**
     * 加密
     *
     * @param strValue 明文
     * @param password 口令
     * @return Base64 密文
     */
    public static String encrypt(String strValue, String password) throws GeneralSecurityException {
        // PKCS5 padding rounds the data up to whole 16-byte blocks: "gold=120" is 8 bytes and
        // becomes 16 bytes of ciphertext, which encodes to 24 Base64 characters.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password).doFinal(strValue.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP produces a single line, and decrypt decodes with the same flag.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * 解密
     *
     * @param password   口令
     * @param cipherText Base64 密文
     * @return 明文
     * @throws GeneralSecurityException 口令不对或密文不是本工具的密文
     */
    public static String decrypt(String password, String cipherText) throws GeneralSecurityException {
        byte[] encrypted;
        try {
            encrypted = Base64.decode(cipherText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, password).doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        // A 32-byte SHA-256 digest means the key is used as an AES-256 key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
