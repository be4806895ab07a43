package com.baidu.map.busrichman.framework.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The folder under the app's external cache when preferred and mounted, else under its internal cache.
     */
    public static File getCacheDirectory(Context context, String folderName, boolean preferExternal) {
        File base = null;
        // The external cache is used only when storage is mounted. getExternalCacheDir can still
        // return null, so the check below falls back to the internal cache.
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, folderName);
        // An existing folder is reused as it is.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
