/*
 * A bottom navigation bar: a 1-pixel divider above a horizontal row of BRMBottomTab views that
 * share the width equally. addItem numbers each tab by its index in the row and hooks its click,
 * so tab position and child index are the same number. Clicks become unselected, selected and
 * reselected callbacks on the registered listener, and the bar moves the visual selection itself.
 * setSelectPosition changes the selection in code without any callback.
 */
package com.baidu.map.busrichman.framework.commonUI;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.debug.BRMLog;

public class BRMBottomBar extends LinearLayout {
    private LinearLayout mLayout;
    /**
     * Index of the selected tab inside mLayout, used directly with getChildAt; it starts at 0, so
     * the first tab counts as current before any selection is made.
     */
    private int mCurrentPosition;
    private LinearLayout.LayoutParams mTabLayoutParams;
    private OnTabChangeListener mListener;

    /**
     * Builds no divider and no tab row, and mLayout stays null; the attribute constructor used by
     * XML inflation does the setup.
     */
    public BRMBottomBar(Context context) {
        super(context);
    }

    public BRMBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View v = new View(context);
        // COMPLEX_UNIT_PX leaves the value unscaled, so the divider is exactly 1 pixel high at any
        // density.
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 1, context.getResources().getDisplayMetrics()));
        v.setLayoutParams(pl);
        v.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color));
        addView(v);
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mLayout, params);
        // One params object is shared by every tab: width 0 with weight 1 splits the row evenly,
        // e.g. four tabs on a 1080px row each get 270px.
        mTabLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        mTabLayoutParams.weight = 1;
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        mListener = listener;
    }

    /**
     * Returns the bar so calls can be chained; the click handler reads mCurrentPosition at click
     * time, not at add time.
     */
    public BRMBottomBar addItem(final BRMBottomTab tab) {
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BRMLog.d(tab+":Tab click!");
                // With no listener set, clicks leave the selection unchanged.
                if (null != mListener) {
                    if (tab.getTabPosition() == mCurrentPosition) {
                        mListener.onTabReselected(mCurrentPosition);
                    } else {
                        // Callbacks fire before the views and mCurrentPosition change, e.g. going
                        // from tab 0 to 2 gives onTabUnSelected(0) then onTabSelected(2, 0).
                        mListener.onTabUnSelected(mCurrentPosition);
                        mListener.onTabSelected(tab.getTabPosition(), mCurrentPosition);
                        mLayout.getChildAt(mCurrentPosition).setSelected(false);
                        tab.setSelected(true);
                        mCurrentPosition = tab.getTabPosition();
                    }
                }

            }
        });
        // The child count before adding equals the new tab's index, so positions run 0, 1, 2 in
        // add order.
        tab.setTabPosition(mLayout.getChildCount());
        tab.setLayoutParams(mTabLayoutParams);
        mLayout.addView(tab);
        return this;
    }

    /**
     * pos must be an existing tab index, since the child view is dereferenced directly.
     */
    public void setSelectPosition(int pos) {
        mLayout.getChildAt(mCurrentPosition).setSelected(false);
        mCurrentPosition = pos;
        mLayout.getChildAt(mCurrentPosition).setSelected(true);
    }
    public void cleanItems(){
        mLayout.removeAllViews();
    }
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        return new SavedState(p, mCurrentPosition);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    static class SavedState extends BaseSavedState {
        private int position;

        public SavedState(Parcelable superState, int position) {
            super(superState);
            this.position = position;
        }

        /**
         * Reads the int after the super state, matching the order writeToParcel writes them.
         */
        public SavedState(Parcel in) {
            super(in);
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public interface OnTabChangeListener {
        void onTabSelected(int pos, int formPos);

        void onTabUnSelected(int pos);

        void onTabReselected(int pos);
    }
}
