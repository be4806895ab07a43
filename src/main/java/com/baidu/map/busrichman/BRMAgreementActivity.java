/*
 * Shows an agreement page in a WebView under a title bar whose back button finishes the activity.
 * onCreate reads the optional "isAgreement" boolean extra before initLazyView runs, and that flag
 * picks the content: false or absent loads the bundled asset page and sets the title, while true
 * loads the address from DefaultUrlProvider. Long presses on the page are consumed.
 */
package com.baidu.map.busrichman;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;

/**
 * 相关协议（支持直接点击和协议列表展示）
 */
public class BRMAgreementActivity extends Activity{

    private BRMTitleBar mTitleBar;
    private WebView mWebView;
    /**
     * Defaults to false, so an intent without the extra shows the bundled user agreement.
     */
    private boolean isAgreement = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // Must run before initLazyView, which reads isAgreement to decide what to load.
        if(getIntent().hasExtra("isAgreement")){
            isAgreement = getIntent().getBooleanExtra("isAgreement", false);
        }
        initLazyView();
    }

    protected void initLazyView() {
        mTitleBar = findViewById(R.id.title_bar);
        mTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                finish();
            }
        });

        // 初始化webview
        mWebView = (WebView) findViewById(R.id.agreement_web_view);
        WebSettings webSettings = mWebView.getSettings();
        // LOAD_NO_CACHE makes each load fetch fresh content instead of using the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //WebView 是否支持 JavaScript 脚本
        webSettings.setJavaScriptEnabled(true);
        //保证网页宽度在手机屏幕可视宽度范围内
        webSettings.setUseWideViewPort(true);
        //设置加载网页 自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        //缩放操作
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // In the true branch the title is left as the layout defines it.
        if (!isAgreement) {
            mTitleBar.setTitleString("用户协议");
            mWebView.loadUrl("file:///android_asset/agreement/agreement.htm");
        } else {
            //相关协议
            mWebView.loadUrl(DefaultUrlProvider.getAgreementUrl());
        }

        // Returning true marks the long press as handled, so the WebView's default long-press
        // handling, such as text selection, does not start.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }
}
