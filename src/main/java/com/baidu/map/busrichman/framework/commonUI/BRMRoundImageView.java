/*
 * An ImageView that draws its image clipped to a circle, built once on the first draw and applied
 * with anti-aliasing and bitmap filtering.
 */
package com.baidu.map.busrichman.framework.commonUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BRMRoundImageView extends ImageView {
    Path path;
    Paint paint;
    public PaintFlagsDrawFilter mPaintFlagsDrawFilter;
    public BRMRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BRMRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BRMRoundImageView(Context context) {
        super(context);
        init();
    }

    public void init(){
        mPaintFlagsDrawFilter=new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle uses a box 3 pixels smaller than the view, anchored top-left; e.g. 100x100
        // gives centre (48.5, 48.5) and radius 48.5.
        float width = getMeasuredWidth() - 3;
        float height = getMeasuredHeight() - 3;
        // The path is cached, so the circle keeps the size from the first draw.
        if (null == path) {
            path = new Path();
            float radius = Math.min(width / 2, height / 2);
            path.addCircle(width / 2, height / 2, radius, Path.Direction.CCW);
            path.close();
        }
        // A circle 1.5px larger than the clip, painted with the transparent paint from init.
        canvas.drawCircle(width / 2, height / 2, Math.min(width / 2, height / 2) + 1.5f, paint);
        // The count is taken before save so restoreToCount undoes the clip and filter after the
        // image draws.
        int c = canvas.getSaveCount();
        canvas.save();
        canvas.setDrawFilter(mPaintFlagsDrawFilter);
        canvas.clipPath(path);
        canvas.setDrawFilter(mPaintFlagsDrawFilter);
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        canvas.restoreToCount(c);
    }
}
