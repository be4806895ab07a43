/*
 * Shows a page inflated from page_photo whose title-bar back button finishes it. onCreateView
 * inflates a new view on every call and stores it in mRootView, which initLazyView then reads to
 * find the title bar and hook up its back action.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

public class PhotoPage extends BRMBasePage {
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_photo, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        BRMTitleBar brmTitleBar = mRootView.findViewById(R.id.title_bar);
        brmTitleBar.setOnTitleBarEventListener(this::onBackPressedSupport);

    }

    @Override
    public boolean onBackPressedSupport() {
        // Closes the page and reports the back press as handled.
        finish();
        return true;
    }
}
