/*
 * Provides a debug-only assertion: when DEBUG is on and the condition is false, it logs a framed
 * message with the caller's stack trace, then kills the app's own process. With DEBUG off, every
 * call does nothing.
 */
package com.baidu.map.busrichman.framework.debug;

import android.util.Log;

/**
 * 用于 开启/关闭 输出调试信息
 */

public class BRMDebug {

    private static final String TAG = "BRMDebug";

    /**
     * BRMLog copies this value when its class loads, so this one constant gates both assertions
     * and all log output.
     */
    public static final Boolean DEBUG = false;

    public static void assertDebug(boolean condition, String message) {
        if (!condition && DEBUG) {
            BRMLog.e(TAG, "****************************************************断言***************************************" + "\n\n\n");
            BRMLog.e(TAG, " " + "\n");
            BRMLog.e(TAG, " " + "\n");
            BRMLog.e(TAG, " " + "\n");
            BRMLog.e(TAG, "断言信息~~~~~~~~~~~~ " + message + " ~~~~~~~~~~~" + "\n");
            BRMLog.e(TAG, " " + "\n");

            BRMLog.e(TAG, Log.getStackTraceString(new Throwable()));
            BRMLog.e(TAG, " " + "\n");
            BRMLog.e(TAG, " " + "\n");
            BRMLog.e(TAG, " " + "\n");

            BRMLog.e(TAG, "********************************************************************************************" + "\n\n\n");

            // Runs after all the logging calls, so the message and trace are written before the
            // process ends.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
