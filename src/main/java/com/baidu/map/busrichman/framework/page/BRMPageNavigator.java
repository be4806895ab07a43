/*
 * Lets code without an activity reference open pages. The single lazily created instance holds the
 * main activity passed to setmActivity and forwards start to it, so setmActivity must be called
 * before start.
 */
package com.baidu.map.busrichman.framework.page;

import com.baidu.map.busrichman.BRMMainActivity;

public class BRMPageNavigator {
    private static BRMPageNavigator pageNavigator;

    private BRMMainActivity mActivity;

    private BRMPageNavigator() {

    }

    public static BRMPageNavigator getInstance() {
        if (pageNavigator == null) {
            synchronized (BRMPageNavigator.class) {
                if (pageNavigator == null) {
                    pageNavigator = new BRMPageNavigator();
                }
            }
        }
        return pageNavigator;
    }

    public void setmActivity(BRMMainActivity mActivity) {
        this.mActivity = mActivity;
    }

    public void start(BRMBasePage page) {
        mActivity.start(page);
    }

}
