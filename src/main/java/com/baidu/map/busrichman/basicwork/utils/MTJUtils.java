package com.baidu.map.busrichman.basicwork.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.mobstat.StatService;

/**
 * Statistics helpers: the app key and the error events sent through StatService.
 */
public class MTJUtils {
    /**
     * Name of the meta-data entry under the manifest's application element.
     */
    private static final String MTJ_AK_KEY = "BaiduMobAd_STAT_ID";

    /**
     * The statistics app key from the manifest's application meta-data; null when it is not set.
     */
    public static String getBaiduMTJAK(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString(MTJ_AK_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // Same result as an unset key, so callers check only for null.
            return null;
        }
    }

    public static void logNetworkError(Context context, String error) {
        // Each call counts one occurrence, with the text as the event label.
        StatService.onEvent(context, "network_error", error, 1);
    }

    public static void markImageSavaFail(Context context, String type) {
        StatService.onEvent(context, "image_save_fail", type, 1);
    }
}
