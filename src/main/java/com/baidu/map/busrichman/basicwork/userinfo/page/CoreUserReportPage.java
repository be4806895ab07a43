/*
 * Shows the core-user report page. It has a help entry that opens PhotoPage, a title bar whose
 * back event finishes the page, and line and station entries that onClick routes to the add-line
 * and modify-line pages. The core-user block is hidden unless the stored config value
 * "show_add_task_button" is non-zero. The tip text is assembled from plain lines plus one red,
 * bold sentence.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;

public class CoreUserReportPage extends BRMBasePage implements View.OnClickListener {
    /**
     * Left empty because all views are set up directly in onCreateView.
     */
    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.core_user_report_page, container, false);

        // The help entry pushes PhotoPage onto the parent fragment rather than onto this page.
        view.findViewById(R.id.user_help_report).setOnClickListener(v -> {
            PhotoPage verifyPage = new PhotoPage();
            ((BRMBasePage) getParentFragment()).start(verifyPage);
        });

        BRMTitleBar brmTitleBar = (BRMTitleBar) view.findViewById(R.id.task_list_title_bar);
        // The title bar's event is wired to the same handler as the system back key, so both
        // finish the page.
        brmTitleBar.setOnTitleBarEventListener(this::onBackPressedSupport);

        View ll_core_user = view.findViewById(R.id.ll_core_user);
        BRMSystemCongfig manager = BRMSystemCongfig.getInstance();
        // A missing key reads as 0, so the block is hidden unless the config explicitly holds a
        // non-zero value.
        int isShowAddTaskButton = manager.getIntvalue("show_add_task_button",0);
        if(isShowAddTaskButton == 0)
        {
            ll_core_user.setVisibility(View.GONE);
        }
        TextView line_report = (TextView)view.findViewById(R.id.line_report);
        TextView station_report = (TextView)view.findViewById(R.id.station_report);
        line_report.setOnClickListener(this);
        station_report.setOnClickListener(this);

        TextView tv_core_user_tip = view.findViewById(R.id.tv_core_user_tip);
        tv_core_user_tip.setText("核心用户申请说明：\n");
        tv_core_user_tip.append("需要对本地公交线路熟悉，在网页平台作业维护，\n不是做专属任务哦，");
        // Both spans end at length()-1 with exclusive bounds, so the final full stop keeps the
        // default colour and weight.
        SpannableString spannableString = new SpannableString("有意愿可以加群并填写问卷。");
        //设置指定位置的文字颜色
        spannableString.setSpan(new ForegroundColorSpan(Color.RED),0,spannableString.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置指定位置的字体风格，这里是粗体
        spannableString.setSpan(new StyleSpan(Typeface.BOLD),0,spannableString.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_core_user_tip.append(spannableString);
        return view;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Finishes the page and returns true so that the back event is not passed further up.
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        // A station tap goes to goAdd2, which opens ModifyBusLinePage. A line tap goes to goAdd1,
        // which opens AddNewBusLinePage.
        switch (view.getId()) {
            case R.id.station_report:
                goAdd2();
                break;
            case R.id.line_report:
                goAdd1();
                break;
        }
    }

    private void goAdd1() {
        AddNewBusLinePage addNewBusLinePage = new AddNewBusLinePage();
        ((BRMBasePage) getParentFragment()).start(addNewBusLinePage);
    }

    private void goAdd2() {
        ModifyBusLinePage modifyBusLinePage = new ModifyBusLinePage();
        ((BRMBasePage) getParentFragment()).start(modifyBusLinePage);
    }
}
