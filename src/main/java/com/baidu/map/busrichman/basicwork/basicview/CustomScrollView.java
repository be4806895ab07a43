package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Bottom-sheet scroller over the map; it starts collapsed at the bottom.
 */
public class CustomScrollView extends ScrollView {
    /**
     * Nothing in this class changes mStatus, so getStatus always returns BOTTOM.
     */
    private PageScrollStatus mStatus = PageScrollStatus.BOTTOM;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageScrollStatus getStatus() {
        return mStatus;
    }
}
