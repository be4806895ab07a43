/*
 * Hashes text to MD5 and builds random ids from it: getOnlyId feeds a random UUID string through
 * MD5, so its ids have the same form as any hash.
 */
package com.baidu.map.busrichman.framework.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class BRMMD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first; the 0xf mask drops the sign
                // bits that >> keeps for negative bytes, so byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new unique row id (32 hex characters).
     */
    public static String getOnlyId() {
        return MD5(UUID.randomUUID().toString());
    }
}
