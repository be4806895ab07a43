/*
 * Lays out one view per adapter item in a horizontal strip and reports the item under the strip's
 * horizontal center as selected. The only child of this scroll view must be a ViewGroup;
 * setAdapter fills it with fresh item views, and a data-set observer rebuilds or clears it when
 * the adapter changes. onMeasure pads that child by about half the visible width so the first and
 * last items can be scrolled toward the middle. computeScroll reports the centered item to the
 * OnSelectedListener on every scroll update, and a qualifying horizontal fling moves the selection
 * one item through smoothToPosition.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.baidu.map.busrichman.basicwork.collectdata.adapter.BRMCollectAdapter;

public class BRMHorizontalPickerView extends HorizontalScrollView {

    private BRMCollectAdapter adapter;
    private OnSelectedListener selectedListener;
    /**
     * Created once in initialize and moved between adapters by setAdapter, so only the current
     * adapter notifies this view.
     */
    private DataSetObserver observer;
    private GestureDetector gesture;

    public BRMHorizontalPickerView(Context context) {
        super(context);
        initialize();
    }

    public BRMHorizontalPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BRMHorizontalPickerView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.selectedListener = listener;
    }

    /**
     * Detaches the observer from any previous adapter before attaching it to the new one, then
     * rebuilds the content at once; the new adapter is dereferenced immediately, so it must not be
     * null.
     */
    public void setAdapter(BRMCollectAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.observer);
        }

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(this.observer);

        updateAdapter();
    }

    /**
     * Passes no convertView, so every rebuild creates a new view for each item; right after a
     * rebuild, container child i matches adapter position i, which selectItemWithX relies on.
     */
    private void updateAdapter() {
        ViewGroup contentView = (ViewGroup) getChildAt(0);

        contentView.removeAllViews();

        for (int i = 0; i < this.adapter.getCount(); ++i)
            contentView.addView(this.adapter.getView(i, null, contentView));
    }


    /**
     * Runs from every constructor, before any adapter is set, so the observer and gesture detector
     * exist before setAdapter or the first touch.
     */
    void initialize() {
        this.observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateAdapter();
            }

            @Override
            public void onInvalidated() {
                // Invalidation only empties the container; it is filled again by the next
                // onChanged or setAdapter.
                super.onInvalidated();
                ViewGroup contentView = (ViewGroup) getChildAt(0);
                contentView.removeAllViews();
            }
        };

        this.gesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            // A fling counts only when horizontal travel exceeds 100 px and horizontal speed
            // exceeds 100 px/s; finger movement to the right selects the previous item and to the
            // left the next one, clamped to the data bounds. For example, e1.x 300, e2.x 150 and
            // velocityX -800 give diffX -150, so position 2 moves to 3 if the data has more than 3
            // entries. True is returned whenever the thresholds pass and an adapter is set, even
            // at an end where nothing moves; an exception thrown before that returns false.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                boolean left2right = false;
                try {
                    float diffX = e1 == null ? e2.getX() : e2.getX() -  e1.getX();
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (adapter != null) {
                            int position = adapter.getSelectedPosition();
                            if (diffX > 0) {
                                if (position - 1 >= 0) {
                                    smoothToPosition(position - 1);
                                }
                            } else {
                                if (position + 1 < adapter.getmData().size()) {
                                    smoothToPosition(position + 1);
                                }
                            }
                            left2right = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return left2right;
            }
        });

        // Installed through super because this class's setOnTouchListener only stores an external
        // listener; the gesture detector sees each event before that listener, and a true result
        // from either skips the scroll view's own onTouchEvent for that event.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flung = gesture.onTouchEvent(event);
                return (listener != null && listener.onTouch(v, event)) || flung;
            }
        });
    }

    /**
     * Takes the column width from the layout params of a newly created view for adapter item 1 and
     * scrolls to position times that width, which puts the chosen item's left edge at the content
     * padding, 10dp left of the view's center. For example, width 120 and position 3 scroll to x
     * 360.
     */
    public void smoothToPosition(int position) {
        ViewGroup contentView = (ViewGroup) getChildAt(0);
        View column = adapter.getView(1, null, contentView);
        float x = position * column.getLayoutParams().width;
        smoothScrollTo((int) x, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // applyDimension multiplies 10 by the display density, so at density 3.0 this is 30 px,
        // and a 1080 px wide view gets 510 px of padding on each side.
        int dp2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        final int halfWidth = getMeasuredWidth() / 2 - dp2px;

        // setPaddingRelative exists from API 17, where start and end follow the layout direction;
        // older versions use left and right.
        if (Build.VERSION.SDK_INT >= 17) {
            getChildAt(0).setPaddingRelative(halfWidth, 0, halfWidth, 0);
        } else {
            getChildAt(0).setPadding(halfWidth, 0, halfWidth, 0);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.listener = l;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Integer division happens before the float conversion, so a 1081 px wide view tests x
        // 540.
        float x = getWidth() / 2;
        selectItemWithX(x);
    }

    /**
     * Converts each child's left edge from container to viewport coordinates by subtracting the
     * scroll offset; the first child whose span holds x wins, so on a shared edge the earlier item
     * is reported, and nothing is reported when x falls in the padding.
     */
    private void selectItemWithX(float x) {
        ViewGroup contentView = (ViewGroup) getChildAt(0);
        for (int i = 0; i < contentView.getChildCount(); ++i) {
            View v = contentView.getChildAt(i);

            float left = v.getX();
            left -= getScrollX();
            float right = left + v.getWidth();
            if (x >= left && x <= right) {
                if (this.selectedListener != null)
                    this.selectedListener.selected(v, i);
                break;
            }
        }
    }

    /**
     * Last touch position, updated on every intercepted event; the interception decision itself
     * stays with the superclass.
     */
    private int mLastX;
    private int mLastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int dx;
        int dy;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dx = x - mLastX;
                dy = y - mLastY;
                break;
            default:
                break;
        }
        mLastX = x;
        mLastY = y;
        return super.onInterceptTouchEvent(ev);
    }

    private OnTouchListener listener;

    /**
     * Receives the container child under the center and its index in the container.
     */
    public static interface OnSelectedListener {
        void selected(View view, int index);
    }
}
