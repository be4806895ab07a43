package com.baidu.map.busrichman.framework.utils;

import android.util.Base64;

import com.baidu.map.busrichman.framework.account.BRMAccountModel;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the key and IV the app fetches for its user (BRMAccountModel.requestKAndI), so equal
 * texts give equal ciphers (rows are looked up by their encrypted value). Ciphers are URL-safe Base64 without line breaks, so one fits on a line of a track file
 * and passes a query string unchanged (the HTTP client turns "%2B" back into "+", which servers read as a space).
 */
public class AES {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encryptString(String text) throws Exception {
        // Null and empty text come back as they are, without touching the key.
        if (text == null || text.isEmpty()) {
            return text;
        }
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8));
        // URL_SAFE writes "-" and "_" in place of "+" and "/"; decryptString must decode with the
        // same flag.
        return Base64.encodeToString(out, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String decryptString(String cipherText) throws Exception {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        // Text not made with the same key and IV fails in doFinal or gives wrong characters.
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(cipherText, Base64.URL_SAFE));
        return new String(out, UTF8);
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher per call, since Cipher objects are not thread-safe.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Key and IV are read on every call, so new values from the account apply to the next
        // call; the key's UTF-8 bytes must be 16, 24 or 32 long and the IV's 16, or init throws.
        cipher.init(mode, new SecretKeySpec(BRMAccountModel.getInstance().getK().getBytes(UTF8), "AES"),
                new IvParameterSpec(BRMAccountModel.getInstance().getI().getBytes(UTF8)));
        return cipher;
    }
}
