package com.prirero.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with the SHA-256 of the key text as key. A cipher text is the Base64 of the
 * 16-byte IV followed by the encrypted bytes.
 */
public class AESEncryption {
    private final SecretKeySpec mKey;

    public AESEncryption(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so any key text, of any length, becomes an AES-256 key.
        mKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
    }

    public String decrypt(String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes are the IV; decoded input shorter than 16 bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, 16));
        // The plain text is read back as UTF-8.
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), "UTF-8");
    }
}
