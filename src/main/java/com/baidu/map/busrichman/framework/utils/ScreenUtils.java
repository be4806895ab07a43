/*
 * Converts dp to pixels and reads the screen size and the platform status bar height from the
 * context's display metrics and resources.
 */
package com.baidu.map.busrichman.framework.utils;

import android.content.Context;

public class ScreenUtils {

    public static int dip2px(float dpValue, Context context) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 10 dp at
        // density 3.0 gives 30.5, so 30; 1.5 dp gives 4.5 + 0.5, so 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Screen height less the status bar.
     */
    public static int getViewScreenHeight(Context context) {
        return getScreenHeight(context) - getStatusBarHeight(context);
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
