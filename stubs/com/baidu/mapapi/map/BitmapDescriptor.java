// Stand-in for the map SDK: an icon image, from a bitmap or loaded on first use from a resource or asset.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resId;
    private final String asset;

    BitmapDescriptor(Bitmap bitmap, int resId, String asset) {
        this.bitmap = bitmap;
        this.resId = resId;
        this.asset = asset;
    }

    Bitmap getBitmap(Context context) {
        if (bitmap == null && resId != 0) bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null && asset != null) {
            try (InputStream in = context.getAssets().open(asset)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        return bitmap;
    }

    // Overlays keep the bitmap they were given; the descriptor lets go of its reference.
    public void recycle() { bitmap = null; }
}
