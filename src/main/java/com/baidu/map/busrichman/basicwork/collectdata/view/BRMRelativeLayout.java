/*
 * Behaves as a RelativeLayout that passes every size change to one optional listener, after the
 * superclass has handled it.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BRMRelativeLayout extends RelativeLayout {
    public BRMRelativeLayout(Context context) {
        super(context);
    }

    public BRMRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BRMRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both new and old sizes are passed on; on the first layout the old values are 0.
        if (mListener != null) mListener.onSizeChange(w, h, oldw, oldh);
    }

    private OnSizeChangeListener mListener;

    /**
     * Replaces any previous listener; null turns notifications off.
     */
    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        mListener = listener;
    }

    public static interface OnSizeChangeListener {
        void onSizeChange(int w, int h, int ow, int oh);
    }
}
