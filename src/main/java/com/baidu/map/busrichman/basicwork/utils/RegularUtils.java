package com.baidu.map.busrichman.basicwork.utils;

/**
 * Masks personal data for display.
 */
public class RegularUtils {

    /**
     * Only the last character stays: "张三丰" gives "**丰".
     */
    public static String formatName(String name) {
        // Stars every character that has another after it, so a one-character name comes back
        // unchanged.
        return name.replaceAll(".(?=.)", "*");
    }

    /**
     * The first 3 and last 4 characters stay: "110101199001011234" gives "110***********1234".
     */
    public static String formatIDNumber(String idNumber) {
        // Needs 3 characters before and 4 after, so strings of 7 characters or fewer come back
        // unchanged.
        return idNumber.replaceAll("(?<=.{3}).(?=.{4})", "*");
    }

    /**
     * Mail accounts keep the first 3 characters before "@" and the domain; others (phone numbers)
     * keep the first 3 and last 4 characters: "13812345678" gives "138****5678".
     */
    public static String formatAliAccount(String account) {
        if (account.contains("@")) {
            return account.replaceAll("(?<=[^@]{3})[^@](?=[^@]*@)", "*");
        }
        return account.replaceAll("(?<=.{3}).(?=.{4})", "*");
    }
}
