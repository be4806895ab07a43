/*
 * A marker view that inflates an info layout with a text label and a navigation icon; setText
 * updates the label.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.map.busrichman.R;

public class BRMMarkInfoView extends FrameLayout {

    private TextView mTextView;
    private View mRootView;
    private ImageView imageView;

    public BRMMarkInfoView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Only the Context constructor inflates the layout, so setText needs an instance built that
     * way.
     */
    public BRMMarkInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BRMMarkInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews(){

        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.fl_marker_info, this);
        mTextView = mRootView.findViewById(R.id.tv_mark_info);
        imageView = (ImageView) mRootView.findViewById(R.id.iv_mark_navigation);
    }

    public void setText(String info){

        mTextView.setText(info);
    }
}
