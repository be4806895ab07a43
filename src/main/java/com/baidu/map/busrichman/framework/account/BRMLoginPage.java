/*
 * Login page built on BRMBasePage whose lazy view setup adds nothing.
 */
package com.baidu.map.busrichman.framework.account;

import android.os.Bundle;

import com.baidu.map.busrichman.framework.page.BRMBasePage;

/**
 * 登录专用页
 */
public class BRMLoginPage extends BRMBasePage {
    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }
}
