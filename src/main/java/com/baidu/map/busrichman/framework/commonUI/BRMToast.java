/*
 * Shows a short toast from any thread by posting it to the UI thread, built on the application
 * context where there is one.
 */
package com.baidu.map.busrichman.framework.commonUI;

import android.content.Context;
import android.widget.Toast;

import com.baidu.map.busrichman.framework.utils.UiThreadUtil;

/**
 * Short toast, shown on the main thread whichever thread asks for it.
 */
public class BRMToast {

    public static void showToast(Context context, String text) {
        if (context == null) {
            return;
        }
        // Falls back to the given context when getApplicationContext returns null.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        UiThreadUtil.runOnUiThread(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * A null context returns before getString, which would otherwise throw.
     */
    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId));
    }
}
