/*
 * Thin wrappers over android.util.Log that pass each message on at the matching level only while
 * DEBUG is true, so nothing is printed when it is false.
 */
package com.baidu.map.busrichman.framework.debug;

import android.util.Log;

/**
 * log机制(只在DEBUG下输出log)
 */

@SuppressWarnings("WeakerAccess")
public class BRMLog {

    // BRMDebug.DEBUG为true的时候，才输出日志信息
    public static final Boolean DEBUG = BRMDebug.DEBUG;

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    /**
     * Uses this class's simple name, "BRMLog", as the tag when the caller gives none.
     */
    public static void d(String msg) {
        d(BRMLog.class.getSimpleName(), msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (DEBUG) {
            Log.w(tag, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    /**
     * The Throwable overloads pass the exception to Log so its stack trace is printed with the
     * message.
     */
    public static void e(String tag, String msg, Throwable e) {
        if (DEBUG) {
            Log.e(tag, msg, e);
        }
    }

}
