/*
 * Lets an outside listener take touch gestures away from this radio group's buttons, and finds the
 * child under a point.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

public class InterceptRadioGroup extends RadioGroup {
    public InterceptRadioGroup(Context context) {
        super(context);
    }

    public InterceptRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.externalListener  != null) {
            if (this.externalListener.onExternalIntercept(ev))
                return true;
            else
                return super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * x and y must be in this group's own coordinates, as child bounds are; they are truncated to
     * int, and a point on a right or bottom edge counts as outside because Rect.contains excludes
     * those edges. Returns the first matching child, or null.
     */
    public View findViewByXY(float x, float y) {
        View v = null;
        for (int i = 0; i < getChildCount(); i++) {
            v = getChildAt(i);
            if (new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()).contains((int)x,(int)y)) {
                return v;
            }
        }
        return null;
    }

    private InterceptListener externalListener;
    public interface InterceptListener {
        boolean onExternalIntercept(MotionEvent event);
    }

    public void setExternalListener(InterceptListener listener) {
        this.externalListener  = listener;
    }
}
