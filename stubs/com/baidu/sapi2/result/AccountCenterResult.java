// Stand-in for the passport SDK's AccountCenterResult: the outcome of the stand-in account center.
package com.baidu.sapi2.result;

public class AccountCenterResult {
    public boolean isAccountDestory;
    public boolean isAccountFreeze;
    private final int resultCode;

    public AccountCenterResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
