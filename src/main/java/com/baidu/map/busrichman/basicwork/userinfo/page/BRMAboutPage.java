/*
 * About screen that shows the app version and opens the user agreement, the privacy policy, the
 * app and SDK personal-info collection lists, and the ICP registration site. Web documents open in
 * BRMWebPage, which is configured through "url" and "title" arguments. Most targets are started on
 * the parent fragment cast to BRMBasePage, so this page must be hosted inside one; the app
 * collection list is started from this page itself. A long press on the version text opens the
 * debug page.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;

/**
 * 关于
 */

public class BRMAboutPage extends BRMBasePage implements View.OnClickListener {

    private BRMTitleBar mTitlteBar; //标题

    private TextView mAboutVersion; //版本

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        mTitlteBar = (BRMTitleBar) view.findViewById(R.id.about_title_bar);
        mTitlteBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }

        });
        //用户协议
        view.findViewById(R.id.btn_agreement).setOnClickListener(this);
        //隐私政策
        view.findViewById(R.id.btn_policy).setOnClickListener(this);
        //应用收集个人信息清单
        view.findViewById(R.id.bt_person_collect_info).setOnClickListener(this);
        //SDK收集个人信息清单
        view.findViewById(R.id.bt_sdk_person_collect_info).setOnClickListener(this);

        mAboutVersion = (TextView) view.findViewById(R.id.about_version);
        // The version comes from BRMApplication.APP_VERSION.
        mAboutVersion.setText("版本：" + BRMApplication.APP_VERSION);
        mAboutVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the page that can replace the stored main URL; returning true consumes the
                // long press, so no click follows it.
                BRMDeBugPage deBugFragment = new BRMDeBugPage();
                ((BRMBasePage) (getParentFragment())).start(deBugFragment);
                return true;
            }
        });

        view.findViewById(R.id.tv_icp_register).setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onBackPressedSupport() {

        // Handles both the title-bar back button and the back press.
        finish();

        return true;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agreement:
                BRMWebPage agreementPage = new BRMWebPage();
                Bundle arguments = new Bundle();
                // The user agreement is an HTML file bundled in the app's assets, so it loads
                // without a network request.
                arguments.putString("url", "file:///android_asset/agreement/agreement.htm");
                arguments.putString("title", "用户协议");
                agreementPage.setArguments(arguments);
                ((BRMBasePage) (getParentFragment())).start(agreementPage);
                break;
            case R.id.btn_policy:
                BRMWebPage priPage = new BRMWebPage();
                Bundle arguments1 = new Bundle();
                // The privacy policy address is read from DefaultUrlProvider each time the button
                // is clicked.
                arguments1.putString("url", DefaultUrlProvider.getAgreementUrl());
                arguments1.putString("title", "隐私政策");
                priPage.setArguments(arguments1);
                ((BRMBasePage) (getParentFragment())).start(priPage);
                break;
            case R.id.bt_person_collect_info:
                PersonInfoCollectListPage page = new PersonInfoCollectListPage();
                // Unlike the other targets, this page is started from the about page itself rather
                // than from the parent.
                start(page);
                break;
            case R.id.bt_sdk_person_collect_info:
                SdkPersonInfoCollectListPage page1 = new SdkPersonInfoCollectListPage();
                ((BRMBasePage) (getParentFragment())).start(page1);
                break;
            // The braces scope webPage and arg to this case.
            case R.id.tv_icp_register: {
                BRMWebPage webPage = new BRMWebPage();
                Bundle arg = new Bundle();
                arg.putString("url", "https://beian.miit.gov.cn/#/home");
                arg.putString("title", "ICP备案号");
                webPage.setArguments(arg);
                ((BRMBasePage) (getParentFragment())).start(webPage);
                break;
            }
            default:
                break;
        }
    }
}
