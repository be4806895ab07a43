/*
 * Custom-drawn two-tab switch. The left label "公交" and the right label "地铁" are drawn black when
 * selected and gray otherwise, with a green line under the selected one. A touch is judged by the
 * x position of its ACTION_DOWN: on ACTION_UP, setProgress stretches the line and end() moves it
 * to the other tab once the stretch passes 50, then the listener hears which side was chosen. All
 * positions are fixed pixel values, and a listener must be set before the first tap.
 */
package com.baidu.map.busrichman.basicwork.tasklist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CustomTablayout extends View {

    private String text = null;
    private TabSelectListener tabSelectListener = null;
    /**
     * x and y hold the ACTION_DOWN point. addwidth pushes the line's end right while the left tab
     * is selected, and startAddwidth pulls its start left while the right tab is selected.
     */
    private float x = 0, y = 0,addwidth = 0,startAddwidth = 0;
    /**
     * Line ends in pixels. They start at 40 to 60, and end() later sets them to 155 to 190 for the
     * right tab or 35 to 60 for the left tab.
     */
    private float starX = 40,endX = 60;
    private boolean checkLeft = true;
    public CustomTablayout(Context context) {
        super(context);
    }

    public CustomTablayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTablayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTablayout setText(String text) {
        this.text = text;
        return this;
    }

    public void setOnTabSelectListener(TabSelectListener listener) {
        tabSelectListener = listener;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight() ;

        int h1 = w / 2;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(40);


        Paint grayPaint = new Paint();
        grayPaint.setColor(Color.GRAY);
        grayPaint.setAntiAlias(true);
        grayPaint.setTextSize(40);

        // Labels sit at x 20 and x 130, with the baseline 40 px above the bottom edge.
        canvas.drawText("公交", 20,  h - 40, checkLeft?paint:grayPaint);
        canvas.drawText("地铁", 130,  h - 40, checkLeft?grayPaint:paint);


        //  画选中指示线
        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL); //充满
        paint2.setAntiAlias(true);// 设置画笔的锯齿效果
        paint2.setColor(Color.parseColor("#8bc932"));

        paint2.setStrokeWidth(10);  //画笔宽度
        paint2.setStrokeCap(Paint.Cap.ROUND);

        // The line is drawn 15 px above the bottom edge, with its ends shifted by the pending
        // stretch values.
        canvas.drawLine(starX + startAddwidth, h - 15, endX + addwidth, h - 15, paint2);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                Log.d("onTouchEvent", "ACTION_DOWN" + x);
                return true;

            case MotionEvent.ACTION_MOVE:
                Log.d("onTouchEvent", "ACTION_MOVE");
                return true;

            case MotionEvent.ACTION_UP:
                Log.d("onTouchEvent", "ACTION_UP" + x);
                // Taps at x above 130 choose the right tab. From the left tab, x=150 gives
                // addwidth 100, and end() moves the line to 155 to 190. From the right tab, x=50
                // gives startAddwidth -100, and end() moves it back to 35 to 60. Tapping the side
                // already selected gives a stretch of 0, so nothing moves.
                if(x > 130){
                    setProgress(100);
                    end();
                    tabSelectListener.onSelectTab(false);
                }else{
                    setProgress(0);
                    end();
                    tabSelectListener.onSelectTab(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * progress runs from 0 to 100. With the left tab selected it sets addwidth; with the right tab
     * selected it sets startAddwidth to -(100 - progress), so 0 becomes -100.
     */
    public CustomTablayout setProgress(int progress) {
        Log.d("setProgress: ",progress + "");
        if(checkLeft){
            addwidth =  progress ;
        }else{
            startAddwidth = - (100 - progress);
        }

        postInvalidate();
        return this;
    }

    /**
     * Changes sides only once the stretch passes the halfway mark of 50, then resets that stretch
     * to 0 so the next draw shows the line sitting at its new tab.
     */
    public void end() {
        Log.d("setProgress: ","end");
        if (checkLeft){
            if(addwidth > 50){
                starX = 155;
                endX = 190;
                addwidth = 0;
                checkLeft = false;
            }
        } else{
            if(startAddwidth < -50){
                starX = 35;
                endX = 60;
                startAddwidth = 0;
                checkLeft = true;
            }
        }

        postInvalidate();
    }

    public interface TabSelectListener
    {
        void onSelectTab(boolean isLeft);
    }
}
