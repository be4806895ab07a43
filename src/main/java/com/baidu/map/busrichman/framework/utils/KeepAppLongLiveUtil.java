/*
 * Static helpers that ask the system to exempt a package from battery optimization, start two
 * services by explicit intent, and add or remove an ImageView as an overlay window. The helpers
 * keep no state, so showWindow and hideWindow must be given the same ImageView instance, because
 * removal works on the view object that was added. Failures in the battery and window helpers are
 * caught rather than thrown.
 */
package com.baidu.map.busrichman.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.service.GrayService;
import com.baidu.map.busrichman.framework.service.WhiteService;

public class KeepAppLongLiveUtil {
    public static void addBatterIgnorePermission(Activity context, String packageName) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Runs only on API 23 and up, and only while the package is not yet exempt, so repeat
            // calls after approval do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm
                    .isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The system request names its target through a "package:" URI; any exception,
                // such as no activity handling the action, is swallowed without a log.
                intent.setData(Uri.parse("package:" + packageName));
                BRMLog.d("tag", "1");
                context.startActivity(intent);
            }
        } catch (Exception e) {

        }
    }
    public static void whiteAlive(Context context) {
        // whiteAlive and grayAlive differ only in the service class they start.
        Intent startServiceIntent = new Intent(context, WhiteService.class);
        context.startService(startServiceIntent);
    }
    public static void grayAlive(Context context) {
        Intent startServiceIntent = new Intent(context, GrayService.class);
        context.startService(startServiceIntent);
    }
    public static void showWindow(Activity context,ImageView imageView){
        try {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            // The image is set before the view is added, so the overlay shows it from the start.
            imageView.setImageResource(R.drawable.first_heart);
            WindowManager.LayoutParams params =new WindowManager.LayoutParams();

            //设置对应的type: 我们这里需要在窗口上显示, 所以type设置成TYPE_PHONE (Android 8及以上为TYPE_APPLICATION_OVERLAY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }

            //设置其效果为背景透明.
            params.format = PixelFormat.RGBA_8888;

            //设置窗口的行为: 设置FLAG_NOT_FOCUSABLE 则不能获得按键, 不能抢占focus.
            // 则后面的事件会传到后面的窗口
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // 设置windows的显示位置: 左上对齐
            params.gravity = Gravity.LEFT | Gravity.TOP;

            //以屏幕左上角为原点, 设置x,y初始值: 相对gravity.
            params.x = 0;
            params.y = 0;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Adding a view that is already attached throws, so a second showWindow with the same
            // view only prints a stack trace.
            windowManager.addView(imageView, params);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void hideWindow(Activity context,ImageView imageView){
        if(imageView != null){
            try {
                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                // Removing a view that was never added throws IllegalArgumentException, which is
                // caught and printed.
                windowManager.removeView(imageView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

}
