/*
 * Reserves size pixels below each list row and paints a filled rectangle of the paint's colour
 * into that gap, spanning the list's width inside its left and right padding.
 */
package com.baidu.map.busrichman.basicwork.userinfo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of the given colour and thickness under every row of a vertical list.
 */
public class DividerLine extends RecyclerView.ItemDecoration {

    public enum LineDrawMode {
        HORIZONTAL
    }

    private final Paint paint = new Paint();
    private final int size;

    public DividerLine(Context context, int color, LineDrawMode mode, int size) {
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so RecyclerView leaves a gap of size pixels under every
        // child, and onDraw fills exactly that gap.
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starting at the child's bottom plus its bottom margin puts the line inside the
            // reserved gap; a child ending at 200 with margin 0 and size 2 gets a line from 200 to
            // 202.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + size, paint);
        }
    }
}
