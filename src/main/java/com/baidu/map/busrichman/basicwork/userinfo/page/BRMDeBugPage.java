/*
 * Debug page that changes the stored main server URL. initLazyView finds the views and calls
 * handleAllBtn, which fills the field with the current value from DefaultUrlProvider.getMainUrl().
 * OK stores the edited text under "mainurl" in the public SP store. Cancel writes back the URL
 * that was read when the page opened.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.storage.SP;

/**
 * 调试Fragment
 */

public class BRMDeBugPage extends BRMBasePage {

    private BRMTitleBar brmTitleBar;
    private EditText mMainUrlText;
    private Button mainOkButton;
    private Button cancelOkButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rl_debug_frgment, container, false);
        return view;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // The views are looked up from getView(), the root that onCreateView inflated.
        brmTitleBar = (BRMTitleBar) getView().findViewById(R.id.debug_title_bar);
        mMainUrlText = (EditText) getView().findViewById(R.id.et_main_url);
        mainOkButton = (Button) getView().findViewById(R.id.bt_main_ok);
        cancelOkButton = (Button) getView().findViewById(R.id.bt_main_cancel);

        brmTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });
        handleAllBtn();
    }

    private void handleAllBtn() {
        // Read once, so cancel restores this value even after several OK presses.
        final String mainURL = DefaultUrlProvider.getMainUrl();
        mMainUrlText.setText(mainURL);

        mainOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlText = mMainUrlText.getText().toString();
                // Stores the text exactly as typed, including empty text.
                SP.getPublic().put("mainurl", urlText);
                BRMToast.showToast(getContext(), "替換成功");
            }
        });

        cancelOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shows no toast and leaves the field text unchanged.
                SP.getPublic().put("mainurl", mainURL);
            }
        });
    }

    @Override
    public boolean onBackPressedSupport() {

        // Reached from the title bar's back button as well as the back press.
        finish();
        return true;
    }
}
