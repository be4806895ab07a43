package com.baidu.map.busrichman.framework.utils;

import android.content.Context;
import android.os.Build;

import com.baidu.map.busrichman.BRMApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a file under the crash folder, then hands it on to the
 * handler that was installed before.
 */
public class BRMCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final BRMCrashHandler INSTANCE = new BRMCrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private boolean mInstalled;

    public static BRMCrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Installed once: each start of the welcome screen calls init again, and a handler that
        // wrapped this one in between must not be taken as the one to hand on to.
        if (current != this && !mInstalled) {
            mInstalled = true;
            // The previous default handler is kept so a crash still reaches it after being written
            // out; it is null when none was set.
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while writing is swallowed so the previous handler still runs.
        try {
            saveCrashInfo(thread, ex);
        } catch (Throwable ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("version=" + BRMApplication.APP_VERSION + " (" + BRMApplication.APP_VERSION_CODE + ")");
        pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
        pw.println("thread=" + thread.getName());
        ex.printStackTrace(pw);
        pw.flush();
        // Locale.US keeps ASCII digits in the file name. The milliseconds keep two crashes within
        // the same second from sharing a name.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        BRMSDCardUtils.saveToSDCard(BRMSDCardUtils.APP_CRASH_PATH,
                "crash-" + time + "-" + System.currentTimeMillis() + ".txt", sw.toString(), false);
    }
}
