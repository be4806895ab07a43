/*
 * Shows an alert dialog where the user types a new station name and picks whether it goes before
 * or after the current station, then passes the name and the choice to an OnAddStationListener.
 * show inflates a fresh content view and binds its widgets through initUI. It then raises the soft
 * keyboard and, 100 ms later, wraps the view in an AlertView with "保存并新增" and "保存" buttons. The
 * before/after choice is kept only in mAddBehind's selected flag, which onClick and setAddUnUsable
 * write and which initUI reads to carry the last choice into the next show. setAddUnUsable needs
 * show to have run first, because the widgets are created there.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.alertview.AlertView;
import com.baidu.map.alertview.OnItemClickListener;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;

/**
 * 加站弹框
 * 弹框顶部为输入框，可输入补全的站点名称，并有保存并新增按钮，点击可以继续新增本站
 * 旁边的站点，一次输入一个站点，输入完成后点击保存按钮，自动取消弹框；点击保存并新增
 * 自动新增一个站点，弹框状态不取消。
 */
public class BRMAddStationDialogView implements View.OnClickListener{
    private Context mContext; //传进来的context，一般为activity
    private AlertView mAlertView; //底部弹框view
    private TextView mCurrentStation; //当前站点
    /**
     * Public, so callers can read or set the text directly; it is rebound to a new EditText on
     * every show.
     */
    public EditText mEditText; //输入框
    private OnAddStationListener listener; //弹框外部监听，用于两个点击事件的监听和返回数值的处理

    private ImageView mCloseBtn; // 关闭键
    private LinearLayout mAddBehind; //本站后新增按钮
    private ImageView mAddBehindImg; //本站后新增按钮图标
    private LinearLayout mAddBefore; //本站前新增按钮
    private ImageView mAddBeforeImg; //本站前新增按钮图标

    /**
     * 构造器，初始化该类
     * @param context
     */
    public BRMAddStationDialogView(Context context){
        mContext = context;
    }

    /**
     * 展示弹框
     * @param currentStation 传入当前站点名称，用于初始化展示
     */
    public void show(String currentStation){
        //获取弹框布局并初始化
        View cotentView = LayoutInflater.from(mContext).inflate(R.layout.view_add_station_diaolog, null);
        cotentView.setOnClickListener(this);
        // initUI must run before the label and input are used below, because it is what binds
        // mCurrentStation and mEditText to the newly inflated view.
        initUI(cotentView);

        //设置当前站点和输入法的状态
        mCurrentStation.setText("当前站点：" + currentStation);

        mEditText.setFocusable(true);
        mEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so a hidden keyboard is shown; the focus
        // requested just above is what makes it target this field.
        inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);

        //延迟展示弹窗
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //初始化弹窗，注意保存和新增的监听处理
                mAlertView = new AlertView(null, null, null, null, new String[]{"保存并新增", "保存"}, mContext, AlertView.Style.Alert,
                        new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Positions follow the button array order: 0 is "保存并新增", 1 is "保存". With
                        // no listener set, neither button does anything, not even the empty-input
                        // toast.
                        if (position == 0) { //保存并新增
                            if (listener != null) {
                                // Blank means empty or whitespace only; for example "  " trims to
                                // length 0 and only shows the toast.
                                if (mEditText.getText().toString() == null || mEditText.getText().toString().trim().length() <= 0) {
                                    //输入框为空，弹出toast
                                    BRMToast.showToast(mContext, "请输入站点名称");
                                } else {
                                    //将换行符去掉
                                    mCurrentStation.setText("当前站点：" + mEditText.getText().toString().replace("\n",""));
                                    // The label set just above now shows the saved name, so the
                                    // next entry is placed relative to it. Newlines are stripped
                                    // from both the label and the name passed on, so "A\nB"
                                    // becomes "AB". The second argument is true when add-behind is
                                    // selected.
                                    listener.onSaveAndInsertClick(mEditText.getText().toString().replace("\n",""),mAddBehind.isSelected());
                                    // Clearing the input keeps the dialog open for the next
                                    // station, and the before/after choice is left as it was.
                                    mEditText.setText(null);
                                    BRMToast.showToast(mContext, "请输入下一个站点名称");
                                }
                            }
                        } else if (position == 1) { //保存
                            if (listener != null) {
                                if (mEditText.getText().toString() == null || mEditText.getText().toString().trim().length() <= 0) {
                                    //输入框为空，弹出toast
                                    BRMToast.showToast(mContext, "请输入站点名称");
                                } else {
                                    // Uses the same blank check and newline stripping as the
                                    // branch above, but the dialog is dismissed right after the
                                    // listener returns.
                                    listener.onSaveClick(mEditText.getText().toString().replace("\n",""),mAddBehind.isSelected());
                                    //取消弹框
                                    dismiss();
                                }
                            }
                        }
                    }
                }, false).setCancelable(true);
                // The content view inflated in show becomes the dialog body, so the fields read in
                // the button handler are the ones the user sees.
                mAlertView.addExtView(cotentView);
                mAlertView.show();
            }
        },100);
    }

    /**
     *  View初始化
     * @param convertView 传进来的布局view
     */
    private void initUI(View convertView){
        mCloseBtn = (ImageView) convertView.findViewById(R.id.add_dialog_close);
        mCloseBtn.setOnClickListener(this);
        mEditText = (EditText) convertView.findViewById(R.id.add_dialog_edit_text);
        mCurrentStation = (TextView) convertView.findViewById(R.id.add_dialog_station_name);

        //初始化是选中后新增还是前新增
        boolean tmpAddBehind = true; //true代表后新增，false代表前新增
        // The previous choice is read before mAddBehind is reassigned below. On the first show
        // mAddBehind is null, so the default is add-behind. Moving this line after the
        // reassignment would read the new view's flag instead of the last choice.
        if(mAddBehind != null) tmpAddBehind = mAddBehind.isSelected();
        //初始化控件并添加监听
        mAddBehind = (LinearLayout) convertView.findViewById(R.id.add_dialog_add_behind);
        mAddBehind.setOnClickListener(this);
        // Both buttons are re-enabled on every show, which undoes any earlier setAddUnUsable call.
        mAddBehind.setEnabled(true);
        mAddBehindImg = (ImageView) convertView.findViewById(R.id.add_dialog_add_behind_icon);

        mAddBefore = (LinearLayout) convertView.findViewById(R.id.add_dialog_add_before);
        mAddBefore.setEnabled(true);
        mAddBefore.setOnClickListener(this);
        mAddBeforeImg = (ImageView) convertView.findViewById(R.id.add_dialog_add_before_icon);

        //刚展示时，状态与上次的选择保持一致
        if(tmpAddBehind) onClick(mAddBehind);
        else onClick(mAddBefore);
    }

    /**
     * 弹框取消
     */
    public void dismiss(){
        // Does nothing before the delayed AlertView exists or once it is already hidden.
        if(mAlertView != null && mAlertView.isShowing())
            mAlertView.dismiss();
    }

    /**
     * 判断弹框是否showing
     * @return
     */
    public boolean isShowing(){
        return mAlertView != null && mAlertView.isShowing();
    }

    /**
     * 设置监听，包括两个按钮的点击事件监听和返回数值的监听
     * @param onAddStationListener
     */
    public void setOnAddStationListener(OnAddStationListener onAddStationListener){
        listener = onAddStationListener;
    }

    @Override
    public void onClick(View view) {
        //参数为前新增或后新增被点击
        if (view.getId() == R.id.add_dialog_add_before || view.getId() == R.id.add_dialog_add_behind) {
            // Only mAddBehind's selected flag is written. "Before" is represented by that flag
            // being false, and the two icons are swapped to match.
            if (view.getId() == R.id.add_dialog_add_before) {
                mAddBehind.setSelected(false); //mAddBehind未选中
                mAddBeforeImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ratio_select)); //设置选中图标
                mAddBehindImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ratio_normal)); //设置未选中图标
            } else {
                mAddBehind.setSelected(true); //mAddBehind选中
                mAddBehindImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ratio_select));
                mAddBeforeImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ratio_normal));
            }
        } else if(view.getId() == R.id.add_dialog_close){
            //点击x关闭新增界面
            dismiss();
        }
    }

    /**
     * 前、后新增不可用，当站点新增到最前或最后时
     * @param type 传递的状态，1表示前新增按钮不可用，其他值表示后新增按钮不可用
     */
    public void setAddUnUsable(int type){
        // Any type other than ADD_BRFORE_UNUSABLE, including ADD_BRHIND_UNUSABLE, disables the
        // add-behind button. The selection is then moved to the button that stays enabled. This
        // must be called after show, since the buttons are bound in initUI.
        if(type == ADD_BRFORE_UNUSABLE) {
            mAddBefore.setEnabled(false);
            //非可用状态选中后新增
            onClick(mAddBehind);
        }else{
            mAddBehind.setEnabled(false);
            onClick(mAddBefore);
        }
    }

    public static final int ADD_BRFORE_UNUSABLE = 1;
    /**
     * setAddUnUsable never compares against this value; it falls under the "anything but 1" case.
     */
    public static final int ADD_BRHIND_UNUSABLE = 2;

    /**
     * 加站监听，提供两个方法用于处理加站弹框点击保存和新增后的业务逻辑
     */
    public interface OnAddStationListener{
        /**
         * insertLast carries mAddBehind.isSelected(): true means add after the current station,
         * false means before. stationName is non-blank and has its newlines removed.
         */
        void onSaveAndInsertClick(String stationName, boolean insertLast);

        void onSaveClick(String stationName, boolean insertLast);
    }
}
