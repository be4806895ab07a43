/*
 * A TextureView that sizes itself to a set aspect ratio inside its measured bounds and turns
 * touches into listener callbacks. A two-finger pinch gives onZoom, and lifting a single finger
 * gives onFocus with the preview size recorded in the last measure pass. The listener must be set
 * before touches arrive.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    // 屏幕的比例的宽和高
    private int ratioW = 0;
    private int ratioH = 0;
    private Size previewSize;
    private TextureViewListener listener;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 缩放，计算两点之间的距离
     */
    private static float getFingerSpacing(MotionEvent event) {
        // Needs at least two pointers in the event, which onTouchEvent checks before calling.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Zero for either value turns the ratio off and lets the view fill its bounds; negatives
     * throw. requestLayout re-runs onMeasure with the new ratio.
     */
    public void setAspectRation(int width, int height) {
        if (width < 0 || height < 0)
            throw new IllegalArgumentException("width or height can not be negative.");
        this.ratioW = width;
        this.ratioH = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no ratio the preview size is simply the full measured bounds.
        if (0 == ratioW || 0 == ratioH) {
            previewSize = new Size(width, height);
            setMeasuredDimension(width, height);
        } else {
            // The view fits the largest rectangle of ratioW:ratioH inside the bounds, using
            // integer division. Example: bounds 1080x1920 with 3:4 gives 1920*3/4 = 1440, which
            // exceeds 1080, so the view becomes 1080 by 1080*4/3 = 1440.
            if (width < height * ratioW / ratioH) {
                //高度和宽度的比例问题
                previewSize = new Size(width, width * ratioH / ratioW);
                setMeasuredDimension(width, width * ratioH / ratioW);
            } else {
                previewSize = new Size(height * ratioW / ratioH, height);
                setMeasuredDimension(height * ratioW / ratioH, height);
            }
        }
    }

    /**
     * Finger distance at the last pointer-down or move, used as the baseline for the next move.
     */
    private float mOldDistance;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(2 == ev.getPointerCount()) {
            // Masking strips the pointer index so ACTION_POINTER_DOWN matches whichever finger
            // went down.
            int actionType = ev.getAction() & MotionEvent.ACTION_MASK;
            switch (actionType) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    mOldDistance = getFingerSpacing(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float oldDist = mOldDistance;
                    float newDist = getFingerSpacing(ev);
                    // Each move reports only the direction since the previous move and then
                    // updates the baseline. An unchanged distance sends no callback.
                    if(newDist > oldDist){
                        listener.onZoom(true);
                    } else if (newDist < oldDist) {
                        listener.onZoom(false);
                    }
                    mOldDistance = newDist;
                    break;
            }
        }

        // Focus fires on a one-finger lift, passing raw view coordinates and the size from the
        // latest measure.
        if (ev.getPointerCount() == 1 && ev.getAction() == MotionEvent.ACTION_UP) {
            listener.onFocus(ev.getX(), ev.getY(), previewSize);
        }
        // Every event is consumed so the view keeps receiving the rest of each gesture.
        return true;
    }

    public void setTextureViewListener(TextureViewListener listener) {
        this.listener = listener;
    }

    public interface TextureViewListener{
        void onFocus(float x, float y, Size previewSize);
        void onZoom(boolean zoomIn);
    }
}
