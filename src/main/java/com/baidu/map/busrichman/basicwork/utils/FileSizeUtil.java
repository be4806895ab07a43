package com.baidu.map.busrichman.basicwork.utils;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;

/**
 * Sizes of the internal storage and their display text.
 */
public class FileSizeUtil {

    public static long getAvailableInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getTotalInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /**
     * Formats a byte count with a 1024 step, e.g. "12.50GB"; isShort drops the decimals ("13GB").
     */
    public static String formatFileSize(long size, boolean isShort) {
        DecimalFormat df = new DecimalFormat(isShort ? "0" : "0.00");
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Stops at TB so the index never passes the array: 2^50 bytes gives "1024.00TB" instead of
        // a sixth unit.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return df.format(value) + units[unit];
    }
}
