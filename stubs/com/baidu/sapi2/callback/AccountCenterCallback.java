// Stand-in for the passport SDK's AccountCenterCallback: answers of PassportSDK.loadAccountCenter.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.AccountCenterResult;

public abstract class AccountCenterCallback {
    public void onBdussChange() {
    }

    public abstract void onFinish(AccountCenterResult result);

    public void onSocialBind(String type) {
    }
}
