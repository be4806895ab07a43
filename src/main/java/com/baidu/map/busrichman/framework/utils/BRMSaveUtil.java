package com.baidu.map.busrichman.framework.utils;

/**
 * In-memory flag: collect pages set it when a task changed, the user task page reloads and clears it.
 */
public class BRMSaveUtil {

    private static final BRMSaveUtil INSTANCE = new BRMSaveUtil();
    /**
     * volatile so a flag set on one thread is seen by a page reading it on another.
     */
    private volatile boolean needRefresh;

    public static BRMSaveUtil getInstance() {
        return INSTANCE;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean getNeedRefresh() {
        return needRefresh;
    }
}
