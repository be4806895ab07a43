/*
 * A single bottom-bar tab: a white vertical column with a 23dp icon above a text label, on the
 * theme's borderless selectable background. It keeps two image resources and swaps icon and label
 * colour whenever its selected state changes. It also stores the position that BRMBottomBar
 * assigns and compares on click.
 */
package com.baidu.map.busrichman.framework.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.LinearLayoutCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;

public class BRMBottomTab extends FrameLayout {
    private TextView mTextView;
    private ImageView mIcon;
    private int mSelectImg;
    private int mUnSelectImg;
    private int mPosition;
    private Context mContext;
    public BRMBottomTab(Context context) {
        super(context);
        mContext=context;
    }

    /**
     * unselect and select are drawable resource ids; the tab starts out showing the unselected
     * image.
     */
    public BRMBottomTab(Context context,int unselect, int select, CharSequence label) {
        this(context);
        mSelectImg = select;
        mUnSelectImg = unselect;
        initUI(unselect, label);
    }

    private void initUI(int image, CharSequence label) {
        // Resolves the theme's borderless selectable-item drawable and uses it as this frame's
        // background.
        int[] attrs={R.attr.selectableItemBackgroundBorderless};
        TypedArray ta= mContext.obtainStyledAttributes(attrs);
        Drawable d=ta.getDrawable(0);
        setBackgroundDrawable(d);
        LinearLayout ll=new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams fl=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup
                .LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(fl);
        mIcon=new ImageView(mContext);
        // 23dp converted to pixels for the square icon, e.g. 69px at a density of 3.
        int px=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,23,mContext
                .getResources().getDisplayMetrics());
        mIcon.setImageResource(image);
        LinearLayoutCompat.LayoutParams iconParams=new LinearLayoutCompat.LayoutParams(px,px);
        mIcon.setLayoutParams(iconParams);
        ll.addView(mIcon);
        mTextView =new TextView(mContext);
        mTextView.setText(label);
        LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,mContext
                .getResources().getDisplayMetrics());
        mTextView.setLayoutParams(textParams);
        // Initial label colour; setSelected later switches between the green and normal colours.
        mTextView.setTextColor(ContextCompat.getColor(mContext,R.color.tab_bar_un_select));
        ll.addView(mTextView);

        addView(ll);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(selected){
            mIcon.setImageResource(mSelectImg);
            mTextView.setTextColor(ContextCompat.getColor(mContext,R.color.text_nomal_green));
        }else{
            mIcon.setImageResource(mUnSelectImg);
            mTextView.setTextColor(ContextCompat.getColor(mContext,R.color.text_normal_color));
        }
    }

    public int getTabPosition() {
        return mPosition;
    }

    /**
     * Negative values are ignored and the previous position, 0 by default, is kept.
     */
    public void setTabPosition(int position) {
        if (position >= 0)
            this.mPosition = position;
    }
}
