/*
 * A green frame used as a status-bar spacer. On its first measure it adds the system status bar
 * height to its own layout height on API 19 and later, and sets the height to 0 on earlier
 * versions.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.map.busrichman.R;

/**
 * 增加一个StatusBar用于适配
 * 沉浸式状态栏管理页
 */

public class BRMStatusBar extends FrameLayout {

    /**
     * Set after the first adjustment so later measure passes do not add the height again.
     */
    private boolean isHasReSize = false;

    public BRMStatusBar(Context context) {
        super(context);
        initUI();
    }

    public BRMStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public BRMStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isHasReSize) {
            //这里 需要强制重新绘制控件的 measureHeight方法
            int designHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                designHeight = getResources().getDimensionPixelSize(resourceId);
            }
            if (Build.VERSION.SDK_INT >= 19) {
                ViewGroup.LayoutParams params = getLayoutParams();
                // Adds to whatever height the layout declared. For example, a declared 0 with a 24
                // px status bar becomes 24.
                params.height += designHeight;
            } else {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = 0;
            }
            isHasReSize = true;
        }
    }

    private void initUI() {
        setBackgroundColor(getResources().getColor(R.color.normal_green));
    }
}
