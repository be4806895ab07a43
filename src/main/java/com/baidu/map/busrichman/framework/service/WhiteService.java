/*
 * Runs as a started foreground service with a visible "running" notice. From Android O the notice
 * comes from NotificationUtils on its channel; earlier versions build the same title, text, icon
 * and tap action directly. START_STICKY asks the system to restart the service after it is killed.
 */
package com.baidu.map.busrichman.framework.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.framework.location.NotificationUtils;

/**
 * Keep-alive service (process ":white"): runs in the foreground with a visible notice.
 */
public class WhiteService extends Service {

    private static final int NOTIFICATION_ID = 1001;
    private static final String TITLE = "百度地图公交侠";
    private static final String TEXT = "正在运行";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationUtils(this).getAndroidChannelNotification(TITLE, TEXT);
        } else {
            // Before O the builder takes no channel, and flags 0 is accepted for the PendingIntent
            // on those versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, BRMMainActivity.class), 0);
            builder = new Notification.Builder(this).setContentTitle(TITLE).setContentText(TEXT)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis());
        }
        // Calling this on every start command keeps the service in the foreground and replaces the
        // notice under the same id, 1001, so no second notice appears.
        startForeground(NOTIFICATION_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
