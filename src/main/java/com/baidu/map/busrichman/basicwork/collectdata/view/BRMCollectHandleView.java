/*
 * A FrameLayout holding the collect, add-station, change-station and delete-station buttons of the
 * collection screen. Each tap logs a StatService event and then calls the matching
 * CollectHandleViewListener method. A collect tap passes along the CollectState last given to
 * setState, which starts as COLLECT_STATE_COLLECT, and blocks further collect taps for 1.5 s. The
 * setDisable/setEnable methods only swap drawables and text colours; they do not change whether a
 * button accepts clicks.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.mobstat.StatService;

/**
 * 集合添加站点、删除站点、改名按钮和数据采集按钮的view
 */
public class BRMCollectHandleView extends FrameLayout implements View.OnClickListener{
    private LinearLayout mCollect; //采集按钮
    private ImageView mCollectIcon; //任务详情、相机按钮图标
    private TextView mCollectTv;

    private LinearLayout mAddStation; //加站按钮
    private LinearLayout mDeleteStation; //删站按钮
    private LinearLayout mChangeStation; //改站按钮

    //改站、删站、加站文字及图片
    private TextView mDelBtn;
    private ImageView mDelImage;
    private TextView mChangeBtn;
    private ImageView mChangeImage;
    private ImageView mAddImageBtn;
    private TextView mAddTextBtn;

    private CollectHandleViewListener mListener; //view的监听
    /**
     * Read only when the collect button is tapped, so setState must be called before that tap for
     * the listener to see the new value.
     */
    private CollectState mState;  //当前状态，点击采集按钮时回传

    /**
     * 五个回调，分别为采集、添加站点、更改站点、删除站点、查看任务
     */
    public interface CollectHandleViewListener{
        void onCollectClick(CollectState state); //查看任务和进入相机都走该回调，只是状态不同

        void onAddStationClick(); //添加站点

        void onChangeStationClick(); //更改站点名称

        void onDeleteStationClick(); //删除站点

        void onCheckTaskClick(); //查看任务
    }

    public enum CollectState{
        COLLECT_STATE_CAMERA,   //相机返回
        COLLECT_STATE_COLLECT   //任务报告返回
    }

    public BRMCollectHandleView(Context context) {
        super(context);
        // All three constructors go through init, so the view is built the same way from code or
        // from XML; attrs and defStyle are passed in but init does not read them.
        init(null, 0);
    }

    public BRMCollectHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BRMCollectHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Passing this as root attaches the layout's children directly to this FrameLayout, so
        // cotentView is this view itself and findViewById searches its children.
        View cotentView = LayoutInflater.from(getContext()).inflate(R.layout.collect_handle_view, this);

        mCollect = (LinearLayout) cotentView.findViewById(R.id.collect_view_collect);
        mCollect.setOnClickListener(this);
        mCollectIcon = (ImageView) cotentView.findViewById(R.id.collect_view_collect_icon);
        mCollectTv = (TextView) cotentView.findViewById(R.id.collect_view_collect_tv);

        mAddStation = (LinearLayout)cotentView.findViewById(R.id.collect_view_add_station);
        mAddStation.setOnClickListener(this);

        mDeleteStation = (LinearLayout)cotentView.findViewById(R.id.collect_view_delete_station);
        mDeleteStation.setOnClickListener(this);

        mChangeStation = (LinearLayout)cotentView.findViewById(R.id.collect_view_change_station);
        mChangeStation.setOnClickListener(this);

        mDelBtn = (TextView)cotentView.findViewById(R.id.tv_del);
        mDelImage = (ImageView)cotentView.findViewById(R.id.iv_del);

        mChangeBtn = (TextView)cotentView.findViewById(R.id.tv_change);
        mChangeImage = (ImageView)cotentView.findViewById(R.id.iv_change);

        mAddImageBtn = (ImageView)cotentView.findViewById(R.id.iv_add_btn);
        mAddTextBtn = (TextView)cotentView.findViewById(R.id.tv_add_btn);
        // Sets the default, so onCollectClick receives COLLECT_STATE_COLLECT until setState is
        // called.
        setState(CollectState.COLLECT_STATE_COLLECT); //当前状态
    }

    /**
     * 设置监听
     * @param listener View的监听
     */
    public void setOnCollectHandleViewClickListener(CollectHandleViewListener listener){
        mListener = listener;
    }

    /**
     * 设置当前状态
     * @param state 当前状态，两种状态
     */
    public void setState(CollectState state){
        mState = state;
    }

    /**
     * 采集按钮及删除站点 item样式置为失效状态的灰色样式
     */
    public void setDisableStyle(){
        // Only the look changes: the collect and delete buttons keep their click listeners, so
        // taps still reach onClick. The change-station item is left as it is here, while
        // setEnableStyle resets it as well.
        mCollect.setBackground(getResources().getDrawable(R.drawable.camer_border_disable_style));
        mDelImage.setImageDrawable(getResources().getDrawable(R.drawable.del_btn_disabled));
        mDelBtn.setTextColor(getResources().getColor(R.color.normal_disable_gray));
    }

    /**
     * 加站按钮置为失效状态的灰色样式
     */
    public void setDisableAddStation(){
        // Visual only, like setDisableStyle; a tap on the add-station button still dispatches
        // onAddStationClick.
        mAddImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.add_btn_disabled));
        mAddTextBtn.setTextColor(getResources().getColor(R.color.normal_disable_gray));
    }

    public void setEnableAddStation(){
        mAddImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.add_station));
        mAddTextBtn.setTextColor(getResources().getColor(R.color.normal_green));
    }

    /**
     * 采集按钮及更改站点、删除站点 item样式恢复为可用样式
     */
    public void setEnableStyle(){
        mCollect.setBackground(getResources().getDrawable(R.drawable.camera_border_style));
        mChangeImage.setImageDrawable(getResources().getDrawable(R.drawable.change_station));
        mDelImage.setImageDrawable(getResources().getDrawable(R.drawable.delete_station));
        mChangeBtn.setTextColor(getResources().getColor(R.color.normal_green));
        mDelBtn.setTextColor(getResources().getColor(R.color.normal_green));

    }

    @Override
    public void onClick(View view) {
        // With no listener the click is dropped before the StatService event, so nothing is logged
        // either.
        if (mListener == null) return;
        switch (view.getId()) {
            case R.id.collect_view_add_station:
                // Each event is logged against the application instance with an id, a label and a
                // count of 1, before the listener runs.
                StatService.onEvent(BRMApplication.getInstance(), "10502", "公交任务采集-加站按钮点击", 1);

                mListener.onAddStationClick();
                break;
            case R.id.collect_view_change_station:
                StatService.onEvent(BRMApplication.getInstance(), "10503", "公交任务采集-站点改名", 1);

                mListener.onChangeStationClick();
                break;
            case R.id.collect_view_collect:
                StatService.onEvent(BRMApplication.getInstance(), "10505", "公交任务采集-采集按钮点击", 1);
                // Disabling the button before the callback means a second tap, whether during the
                // listener call or within the next 1500 ms, is ignored. The Handler posts the
                // re-enable on the thread handling the click.
                mCollect.setEnabled(false);
                mListener.onCollectClick(mState);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCollect.setEnabled(true);
                    }
                }, 1500);
                break;
            case R.id.collect_view_delete_station:
                StatService.onEvent(BRMApplication.getInstance(), "10501", "公交任务采集-删站按钮点击", 1);

                mListener.onDeleteStationClick();
                break;
            default:
                break;
        }
    }
}
