/*
 * A marker view holding a station icon and a text label. setUpUI sets both, setmTextView sets only
 * the text, and resetImageSize fixes the icon at a 40 dp square.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;

public class BRMMarkStationView extends FrameLayout {

    private ImageView imageView;
    private TextView mTextView;
    private View mRootView;

    public BRMMarkStationView(Context context) {
        super(context);
        initViews();
    }

    public BRMMarkStationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews(){
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.fl_marker_layout, this);
        imageView = (ImageView) mRootView.findViewById(R.id.iv_mark_station);
        mTextView = (TextView) mRootView.findViewById(R.id.tv_mark_station);

    }

    public void setUpUI(int resId, String text){

        this.imageView.setImageResource(resId);
        mTextView.setText(text);
    }

    public void resetImageSize(){

        // Replaces the icon's params with new LinearLayout params, 40 dp converted to pixels by
        // ScreenUtils for both width and height.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ScreenUtils.dip2px(40,getContext()), ScreenUtils.dip2px(40,getContext()));
        imageView.setLayoutParams(ll);
    }

    public void setmTextView(String text){
        this.mTextView.setText(text);
    }

}
