package com.baidu.map.busrichman.basicwork.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * String checks.
 */
public class StringUtil {

    /**
     * True when the birth date in the ID number (yyyyMMdd at 6-13 of 18 digits, yyMMdd at 6-11 of
     * the old 15 digits) lies at least 18 years back; false for other lengths or a bad date.
     */
    public static boolean isAdult(String idCard) {
        String birth;
        if (idCard.length() == 18) {
            birth = idCard.substring(6, 14);
        } else if (idCard.length() == 15) {
            // The old 15-digit numbers carry only yyMMdd, read here as 19yy.
            birth = "19" + idCard.substring(6, 12);
        } else {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Strict parsing, so a date like 19900231 fails instead of rolling over into March.
        format.setLenient(false);
        try {
            Calendar adult = Calendar.getInstance();
            adult.setTime(format.parse(birth));
            adult.add(Calendar.YEAR, 18);
            // Adult from the 18th birthday itself: birth plus 18 years must not be later than now.
            return !adult.after(Calendar.getInstance());
        } catch (ParseException e) {
            return false;
        }
    }
}
