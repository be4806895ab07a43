// Stand-in for the passport SDK's PassportSDK: sign-in through a small screen asking a user name
// (StandInLoginActivity) and an account centre screen (StandInAccountCenterActivity) that answers when it closes.
package com.baidu.sapi2;

import android.content.Context;
import android.content.Intent;

import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class PassportSDK {
    private static final PassportSDK instance = new PassportSDK();

    private WebAuthListener pendingListener;
    private AccountCenterCallback pendingCenter;

    public static PassportSDK getInstance() {
        return instance;
    }

    /**
     * The DTO is ignored here; the real SDK takes its sign-in options from it.
     */
    public void startLogin(WebAuthListener listener, WebLoginDTO dto) {
        Context context = SapiAccountManager.getInstance().context();
        pendingListener = listener;
        context.startActivity(new Intent(context, StandInLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Called by the sign-in screen once: a non-blank name signs in, anything else fails. */
    void finishLogin(String name) {
        WebAuthListener listener = pendingListener;
        pendingListener = null;
        if (listener == null) {
            return;
        }
        if (name == null || name.trim().isEmpty()) {
            listener.onFailure(new WebAuthResult(-1, "用户名为空"));
        } else {
            SapiAccountManager.getInstance().login(name.trim());
            listener.onSuccess(new WebAuthResult(0, "登录成功"));
        }
    }

    public void loadAccountCenter(AccountCenterCallback callback, AccountCenterDTO dto) {
        Context context = SapiAccountManager.getInstance().context();
        pendingCenter = callback;
        context.startActivity(new Intent(context, StandInAccountCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Called by the account centre screen once, when it closes. */
    void finishAccountCenter(boolean destroyed) {
        AccountCenterCallback callback = pendingCenter;
        pendingCenter = null;
        if (callback != null) {
            AccountCenterResult result = new AccountCenterResult(0);
            result.isAccountDestory = destroyed;
            callback.onFinish(result);
        }
    }
}
