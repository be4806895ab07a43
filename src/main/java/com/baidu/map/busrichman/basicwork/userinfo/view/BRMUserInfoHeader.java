/*
 * Builds a vertical green header showing the logged-in user's avatar, display name and available
 * score. On API 19 and above it first adds a 20dp green spacer for the status bar, then grows its
 * own layout height by the same 20dp on the first measure pass. initUI inflates the header layout,
 * caches its three child views and calls refreshData, which reads account state from
 * BRMAccountModel and draws it through handleData.
 */
package com.baidu.map.busrichman.basicwork.userinfo.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRoundImageView;
import com.baidu.map.busrichman.framework.utils.ImageHelper;
import com.baidu.sapi2.result.GetUserInfoResult;

public class BRMUserInfoHeader extends LinearLayout {

    private BRMRoundImageView mUserHeadImg;
    private TextView mUserNameTv;
    private TextView mUserInfoDesc;
    private Context mContext;

    /**
     * Guards onMeasure so the extra 20dp is added once; without it every measure pass would grow
     * the height again.
     */
    private boolean isHasReSize = false;

    public BRMUserInfoHeader(Context context) {
        super(context);
        mContext = context;
        initUI(null, 0);
    }

    public BRMUserInfoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI(attrs, 0);
    }

    public BRMUserInfoHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initUI(attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!isHasReSize && Build.VERSION.SDK_INT >= 19){ //extend height once to make room for the status bar placeholder
            isHasReSize = true;
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            // Same 20dp as the spacer in initUI, so the added height matches it; at density 3.0
            // this is 60px.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // Only meaningful for a fixed pixel height, because MATCH_PARENT and WRAP_CONTENT are
            // negative constants.
            layoutParams.height += margin;
        }
    }

    private void initUI(AttributeSet attrs, int defStyle){
        setOrientation(VERTICAL);
        if(Build.VERSION.SDK_INT >= 19){ //add view to place holder status bar
            View view = new View(mContext);
            view.setBackgroundColor(getResources().getColor(R.color.normal_green));
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin));
            this.addView(view);
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        this.setBackgroundColor(getResources().getColor(R.color.normal_green));
        // Not attached here so the explicit MATCH_PARENT params below apply, and the spacer added
        // earlier stays above the header.
        View headView = inflater.inflate(R.layout.view_user_info_header_layout, this, false);
        headView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(headView);
        mUserHeadImg = (BRMRoundImageView) headView.findViewById(R.id.user_info_header);
        mUserNameTv = (TextView) headView.findViewById(R.id.user_info_username);
        mUserInfoDesc = (TextView) headView.findViewById(R.id.user_info_desc);
        // Must run after the three lookups, since handleData writes to those fields.
        refreshData();
    }

    public void refreshData(){
        if(BRMAccountModel.getInstance().isLogin()){
            // getUserInfo returns a result at once, which may be null, and may later call back on
            // success; both paths go through handleData, so the header can be drawn twice. Failure
            // leaves the views unchanged.
            GetUserInfoResult result = BRMAccountModel.getInstance().getUserInfo(new BRMAccountModel.BRMUserInfoCallBack() {
                @Override
                public void onGetUserInfoSuccess(GetUserInfoResult result) {
                    handleData(result);
                }

                @Override
                public void onGetUserInfoFail(String errorMsg) {

                }
            });
            handleData(result);
        }else{
            // When logged out only the name is set; avatar and description keep their layout
            // defaults.
            mUserNameTv.setText("请登录");
        }
    }

    private void handleData(GetUserInfoResult result){
        // An empty or missing portrait leaves the current image in place.
        if(result != null && result.portrait != null && result.portrait.length()>0){
            ImageHelper.with(mContext).load(result.portrait).into(mUserHeadImg);
        }
        if(result != null && result.displayname != null && result.displayname.length()>0){
            mUserNameTv.setText(result.displayname);
        }else{
            // Falls back to the account model's display name; if that is empty too, the name text
            // is left unchanged.
            String userDisplayName = BRMAccountModel.getInstance().getDisplayName();
            if(userDisplayName != null && userDisplayName.length()>0){
                mUserNameTv.setText(userDisplayName);
            }
        }
        String desc = "可用积分";
        // Set even when result is null, so the score line refreshes on every call.
        desc += BRMAccountModel.getInstance().getScore();
        mUserInfoDesc.setText(desc);
    }
}
