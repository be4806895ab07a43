package com.baidu.map.busrichman.basicwork.utils;

import java.util.regex.Pattern;

/**
 * Format checks for contact numbers.
 */
public class VerifyPhoneNumUtil {
    /**
     * Compiled once and shared; Pattern is thread-safe and each call makes its own matcher.
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern QQ = Pattern.compile("^[1-9]\\d{4,10}$");

    /**
     * A mainland mobile number: 11 digits starting with 13-19.
     */
    public static boolean checkCellphone(String number) {
        return CELLPHONE.matcher(number).matches();
    }

    /**
     * A QQ number: 5 to 11 digits, not starting with 0.
     */
    public static boolean checkQQNumber(String number) {
        return QQ.matcher(number).matches();
    }
}
