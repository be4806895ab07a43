/*
 * Creates a low-importance notification channel when constructed and builds notices on it that
 * open BRMMainActivity when tapped. The constructor runs before any builder is made, which matters
 * because from Android O a notice on a channel that does not exist is not shown. The class is
 * marked for O because NotificationChannel and the channel-id builder exist only from that level.
 */
package com.baidu.map.busrichman.framework.location;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import com.baidu.map.busrichman.BRMMainActivity;

/**
 * Notification channel (Android O and later) and builder for the app's foreground notices.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtils extends ContextWrapper {

    private static final String CHANNEL_ID = "com.baidu.map.busrichman.foreground";
    private static final String CHANNEL_NAME = "后台定位";

    public NotificationUtils(Context base) {
        super(base);
        // IMPORTANCE_LOW shows the notice without sound; creating a channel whose id already
        // exists does not add a second one, so building this object on every service start is
        // harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * A notice on the channel that opens the main screen when tapped.
     */
    public Notification.Builder getAndroidChannelNotification(String title, String text) {
        Intent intent = new Intent(getApplicationContext(), BRMMainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; with request code
        // 0 and an equal intent, repeated calls get back the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
    }
}
