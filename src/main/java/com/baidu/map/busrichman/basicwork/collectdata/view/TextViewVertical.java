/*
 * Measures and paints its text as a vertical column, one character per row. onMeasure asks for the
 * text size as width and for one font line height per character as height. onDraw steps down by
 * that same line height, so the two must stay consistent. setText requests a new layout because
 * the height depends on the number of characters.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws its text one character per line, top to bottom, centred horizontally (station names in
 * the station strip). Takes android:textSize from the layout, 14sp by default.
 */
public class TextViewVertical extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public TextViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        // When the layout gives no textSize, falls back to 14sp converted to pixels through the
        // display metrics.
        paint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics())));
        a.recycle();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private float lineHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(paint.getTextSize()) + getPaddingLeft() + getPaddingRight();
        // Example: 5 characters with a 20px line height need 100px plus the top and bottom
        // padding.
        int height = (int) Math.ceil(lineHeight() * text.length()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Subtracting the negative ascent places the first baseline so that the first glyph's top
        // sits at the top padding.
        float y = getPaddingTop() - paint.getFontMetrics().ascent;
        for (int i = 0; i < text.length(); i++) {
            // Draws the single character at index i, centred on x because of the CENTER alignment.
            canvas.drawText(text, i, i + 1, x, y, paint);
            y += lineHeight();
        }
    }
}
