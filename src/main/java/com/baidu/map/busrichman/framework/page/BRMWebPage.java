package com.baidu.map.busrichman.framework.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.storage.SP;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the "url" argument in a WebView under a title bar with the "title" argument. Opened with
 * "isLearning" it records that the collecting rules were read, so the task pages let the user claim
 * and show the finished-learning dialog once. Opened with "from_dialog", going back posts the event
 * that reopens that dialog on the page below (as VerifyPage does).
 */
public class BRMWebPage extends BRMBasePage {

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        BRMTitleBar titleBar = new BRMTitleBar(context);
        titleBar.setmLeftType(BRMTitleBar.TitleBarLeftType.LeftBackType, null);
        titleBar.setTitleString(getArguments() == null ? "" : getArguments().getString("title", ""));
        // The title bar's back button takes the same path as the system back key, so the dialog
        // event is posted either way.
        titleBar.setOnTitleBarEventListener(this::onBackPressedSupport);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mWebView = new WebView(context);
        // Height 0 with weight 1 lets the WebView fill all space left under the title bar.
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // An empty Bundle is used when there are no arguments, so the lookups below need no null
        // checks.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport with overview mode fits pages laid out for a wider screen to the view's
        // width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Links open inside the page instead of handing off to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = args.getString("url");
        // Without a url the page stays blank, but the learning state below is still recorded.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
        if (args.getBoolean("isLearning", false)) {
            // Recorded as soon as the page opens, not when the rules have been read to the end.
            SP.getPublic().saveLearningState();
            SP.getPublic().setShowDialogState(true);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        String fromDialog = getArguments() == null ? null : getArguments().getString("from_dialog");
        if ("dialogInfoNotVerified".equals(fromDialog)) {
            // Posted before finish so the page below gets it while this one closes; other
            // from_dialog values post nothing.
            EventBus.getDefault().post("START_INFO_NOT_VERIFIED_DIALOG");
        } else if ("dialogConfirm".equals(fromDialog)) {
            EventBus.getDefault().post("START_CONFIRM_DIALOG");
        }
        finish();
        return true;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Releases the WebView's native resources; clearing the field stops later calls from
            // reaching a destroyed view.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
