/*
 * On each broadcast it receives, logs it, shows a toast asking the user to restart the app if the
 * location fault recurs, and calls restartLoc on the location manager singleton.
 */
package com.baidu.map.busrichman.basicwork.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;

/**
 * 定位功能异常广播接收器
 */
public class LocationExceptionReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationExceptionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        BRMLog.d(TAG, "receive");
        BRMToast.showToast(context, "定位功能故障，若多次复现，请您重启应用");
        BRMLocationManager.getInstance().restartLoc();
    }
}
