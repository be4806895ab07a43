package com.baidu.map.busrichman.framework.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.baidu.map.busrichman.framework.location.NotificationUtils;

/**
 * Keep-alive service (process ":gray"): runs in the foreground, before Android O with an empty
 * notice that shows nothing; from O on a channel notice is required, so one is shown.
 */
public class GrayService extends Service {

    /**
     * Differs from WhiteService's 1001 so the two services do not replace each other's notice.
     */
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationUtils(this).getAndroidChannelNotification("百度地图公交侠", "正在运行").build();
        } else {
            notification = new Notification();
        }
        startForeground(NOTIFICATION_ID, notification);
        // Asks the system to recreate the service after its process is killed; onStartCommand may
        // then get a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
