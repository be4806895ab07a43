package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

/**
 * A static page with only a title bar; the back button closes it.
 */
public class SdkPersonInfoCollectListPage extends BRMBasePage {


    // 标题栏
    private BRMTitleBar mTitlteBar;


    /**
     * Callback for creating page views (instantiating from XML).  In cases where there is no
     * inflated view hierarchy available to the page this method should be used to inflate
     * the page's view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           views in the page.
     * @param container          If non-null, this is the parent view that the page's
     *                           UI should be attached to.  The page should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sdk_person_info_collect_list, container, false);
        // 标题栏
        mTitlteBar = rootView.findViewById(R.id.about_title_bar);
        // The back arrow goes through onBackPressedSupport, so it closes the page the same way the
        // system back key does.
        mTitlteBar.setOnTitleBarEventListener(
                new BRMTitleBar.OnTitleBarEventListener() {

                    @Override
                    public void onBackClick() {
                        onBackPressedSupport();

                    }
                });
        return rootView;
    }

    @Override
    public boolean onBackPressedSupport() {
        finish();
        return true;
    }

    @Override
    protected void initLazyView(Bundle state) {

    }
}
