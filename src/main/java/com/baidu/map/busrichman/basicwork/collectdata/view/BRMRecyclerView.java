/*
 * Padding is applied after the superclass measure to each attached child: the view at adapter
 * position 0 gets half the width on both sides and every other child gets zero. The observer
 * placed on each adapter forwards every callback to AdapterDataObserver's own handlers, so it
 * changes nothing about how updates are processed.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

import com.baidu.map.busrichman.framework.debug.BRMLog;

/**
 * RecyclerView that pads its first item by half its own width and keeps one observer on the
 * current adapter.
 */
public class BRMRecyclerView extends RecyclerView {
    public BRMRecyclerView(Context context) {
        super(context);

        init();
    }

    public BRMRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BRMRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private Adapter mAdapter;
    private AdapterDataObserver mObserver;
    /**
     * Builds the observer once per instance from each constructor, before any adapter can be set.
     */
    private void init() {
        this.mObserver = new AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount,
                    Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition,
                    int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }

        };
    }

    /**
     * Runs after the superclass measure, so the children are the views already attached; getWidth
     * reports the size from the last layout, so a measure before any layout pads with 0. With a
     * width of 1080, item 0 gets 540 px on each side.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // An empty list has no children to pad.
        if (getChildCount() <= 0) return;

        int halfWidth = getWidth() / 2;
        for (int i = 0; i < getChildCount(); ++i) {
            // Logs each child's description through BRMLog on every measure pass.
            BRMLog.d(getChildAt(i).toString());
            // Only the list's first item is padded; a recycled view bound to another item loses it.
            int padding = getChildAdapterPosition(getChildAt(i)) == 0 ? halfWidth : 0;
            if (Build.VERSION.SDK_INT >= 17) {
                getChildAt(i).setPaddingRelative(padding, 0, padding, 0);
            } else {
                getChildAt(i).setPadding(padding, 0, padding, 0);
            }
        }
    }

    /**
     * Calls super first, then moves the observer from the previous adapter to the new one; the new
     * adapter is dereferenced, so it must not be null.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        this.mAdapter = adapter;
        this.mAdapter.registerAdapterDataObserver(mObserver);
    }


}
