/*
 * Shows one task's description as a bubble: every constructor inflates view_task_desc_bubble with
 * this frame as parent and caches its five text views, so setTaskModel can be called again to show
 * another task.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;

public class BRMPopBubbleView extends FrameLayout {

    private TextView mTitle, mSubTitle, mStops, mType, mGift;
    public BRMPopBubbleView(Context context) {
        super(context);
        initUI();
    }

    public BRMPopBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public BRMPopBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI();
    }

    private void initUI() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_task_desc_bubble, this);

        mTitle = (TextView) findViewById(R.id.bubble_title);
        mSubTitle = (TextView) findViewById(R.id.bubble_sub_title);
        mStops = (TextView) findViewById(R.id.bubble_stops);
        mType = (TextView) findViewById(R.id.bubble_type);
        mGift = (TextView) findViewById(R.id.bubble_gift);
    }

    /**
     * Overwrites all five fields on each call, so no text from a previous task remains; the title
     * comes straight from the model's field and the rest from its description getters.
     */
    public void setTaskModel(BRMTaskModel info) {
        mTitle.setText(info.title);
        mSubTitle.setText(info.getStationDesc());
        mStops.setText(info.getStopsDesc());
        mType.setText(info.getTypeDesc());
        mGift.setText(info.getGiftDesc());
    }
}
