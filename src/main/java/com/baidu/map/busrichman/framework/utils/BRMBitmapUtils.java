package com.baidu.map.busrichman.framework.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BRMBitmapUtils {

    private static final int SMALL_WIDTH = 480;
    private static final int SMALL_HEIGHT = 800;

    /**
     * Re-encodes the image at srcPath as JPEG of the given quality into dstPath (which may be the
     * same file). Throws when the source can't be decoded or written.
     */
    public static void compressImage(String srcPath, String dstPath, int quality) throws IOException {
        // The whole source is decoded before dst is opened, so dst may be srcPath: opening it
        // truncates the file only after the pixels are in memory.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            throw new IOException("cannot decode " + srcPath);
        }
        File dst = new File(dstPath);
        if (dst.getParentFile() != null && !dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }
        // If the folder could not be created, this throws FileNotFoundException, which is an
        // IOException.
        OutputStream out = new FileOutputStream(dst);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("cannot encode " + dstPath);
            }
            out.flush();
        } finally {
            out.close();
            // The bitmap is recycled on failure too, so it must not be used after this call.
            bitmap.recycle();
        }
    }

    /**
     * Decodes a downsampled RGB_565 copy (about 480x800) for thumbnails; null when it can't be read.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while both halved sides stay at least 480x800. For 4000x3000 it stops
        // at 2, giving 2000x1500. For 3000x4000 it stops at 4, giving 750x1000. When the bounds
        // can't be read, outWidth is -1, the sample stays 1 and the decode below returns null.
        while (options.outWidth / (sample * 2) >= SMALL_WIDTH && options.outHeight / (sample * 2) >= SMALL_HEIGHT) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        // RGB_565 has no alpha and takes half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }
}
