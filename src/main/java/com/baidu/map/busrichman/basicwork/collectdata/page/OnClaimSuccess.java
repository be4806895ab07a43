/*
 * Callback pair that reports whether a claim attempt succeeded or failed.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

public interface OnClaimSuccess {

    public void onSuccess();

    public void onFail();
}
