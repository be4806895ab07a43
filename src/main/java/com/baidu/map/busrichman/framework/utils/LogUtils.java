/*
 * Holds a file-logging switch fixed at false and integer codes 0 to 4 for app start, location, I/O
 * and submit events, plus two static methods with empty bodies whose calls have no effect.
 */
package com.baidu.map.busrichman.framework.utils;

/**
 * @Description 日志、数据统计辅助类
 */
public class LogUtils {
    public static final String TAG = "LogUtils";
    public static final boolean LOG_FILE = false;

    public static final int APPSTART = 0;
    public static final int LOCATIONERROR = 1; //定位出错
    public static final int IOERROR = 2; //I/O出错
    public static final int SUBMITERROR = 3; //提交出错
    public static final int SUBMIT = 4; //提交


    public static void saveLogtoFile(String fileName, long startTime){

    }

    public static void sendRequest(int type){

    }


}
