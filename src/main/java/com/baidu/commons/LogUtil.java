/*
 * Writes debug text to standard output or to logcat under a fixed tag, only while debug is true.
 */
package com.baidu.commons;

import android.util.Log;

public class LogUtil {
    /**
     * Package-visible switch; when false, both print methods do nothing.
     */
    static boolean debug = true;

    public static void print(String s) {
        if (debug) {
            System.out.println(s);
        }
    }

    public static void printLog(String s) {
        if (debug) {
            Log.v("weize_debug", s);
        }
    }
}
