/*
 * Login-page result callback: subclasses must implement onFailed, while onSuccess and
 * beforeSuccess do nothing by default and onForgetPwd returns false. It is Serializable, so it can
 * travel as serialized data.
 */
package com.baidu.map.busrichman.framework.account;

import com.baidu.sapi2.SapiAccount;

import java.io.Serializable;

/**
 * 登录页结果回调方法
 */
public abstract class BRMLoginListener implements Serializable {
    public BRMLoginListener() {
    }

    /**
     * 登录成功回调方法
     *
     */
    public void onSuccess() {
    }

    public void beforeSuccess(SapiAccount ac) {
    }

    /**
     * 失败回调方法
     *
     */
    public abstract void onFailed(int resultCode, String msg);

    /**
     * 忘记密码按钮点击回调
     */
    public boolean onForgetPwd() {
        return false;
    }
}
