/*
 * Application subclass that sets up shared services only in the main process, tracks foreground
 * and background by counting started activities, and writes ANR dumps to files. onCreate looks up
 * the current process name; processes ending in :remote, :gray or :white skip everything,
 * including super.onCreate, so the static application field stays null there. In the main process
 * it stores itself, registers as its own lifecycle callback, initialises config and utility
 * singletons, copies the package version into the static fields, and starts the ANR watchdog with
 * a listener that calls saveCatchInfo2File. The started-activity count drives location pause and
 * resume and the background listeners, and the memory callbacks trim Glide's cache.
 */
package com.baidu.map.busrichman;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.collector.utils.UserUtil;
import com.baidu.commons.EnvironmentUtil;
import com.baidu.commons.NetUtil;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.utils.ANRWatchDog;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.OnBackGroundInterface;
import com.bumptech.glide.Glide;
import com.lling.photopicker.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BRMApplication extends Application implements android.app.Application.ActivityLifecycleCallbacks {

    /**
     * Replaced by the package versionName in the main process's onCreate; other processes keep
     * this value.
     */
    public static String PROTOCOL_VERSION = "3.4.2";
    public static String APP_VERSION = "3.4.2";
    /**
     * Stays 0 unless onCreate reads the package versionCode.
     */
    public static int APP_VERSION_CODE;

    public static final String OS = "android";

    /**
     * Assigned in onCreate of the main process only.
     */
    public static BRMApplication application;

    public static BRMApplication getInstance() {
        if (application == null) {
            application = new BRMApplication();
        }
        return application;
    }

    /**
     * The running application once onCreate has run in the main process, else null.
     */
    public static Context getContext() {
        return application;
    }

    //ANR
    private String anrDir = BRMSDCardUtils.APP_ANR_PATH;//查看ANR日志路径{path}+ "/anr/" + "anr-" + time + ".txt";
    /**
     * Formats the current time to the second for ANR file names.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * 在后台=====前台
     */
    private ArrayList<OnBackGroundInterface> listers = new ArrayList<>();

    /**
     * A listener already in the list (by equals) is ignored, so each one is notified once per
     * switch to background.
     */
    public void addOnBackAndGround(OnBackGroundInterface obgi) {
        if (listers != null && !listers.contains(obgi)) {
            listers.add(obgi);
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removOnBackAndGround(OnBackGroundInterface obgi) {
        if (listers != null) {
            listers.remove(obgi);
        }
    }

    /**
     * Number of activities started but not yet stopped; a move from 0 to 1 means foreground and
     * from 1 to 0 means background. It is public, so other code can read or change it.
     */
    public int count = 0;
    /**
     * 获取进程名字 只有主进程試run
     *
     * @param context
     * @param pid
     * @return
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        String processName = getProcessName(getApplicationContext(), android.os.Process.myPid());

        //子进程（:remote、:gray、:white）不做初始化
        if (!TextUtils.isEmpty(processName) && (processName.endsWith(":remote") || processName.endsWith(":gray") || processName.endsWith(":white"))) {

        } else {
            //主进程初始化数据
            super.onCreate();
            application = this;
            /***************监听当前APP 前后台状态*********************/
            registerActivityLifecycleCallbacks(this);

            //系统配置信息的初始化
            BRMSystemCongfig.initSystemConfig(this);
            EnvironmentUtil.init(this);
            UserUtil.init(this);
            NetUtil.init(this);

            try {
                // Both version strings get the same versionName; if the lookup throws, they keep
                // their initial values and APP_VERSION_CODE stays 0 because the next line is
                // skipped.
                PROTOCOL_VERSION = APP_VERSION = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                APP_VERSION_CODE = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ANRWatchDog.getInstance().addANRListener(new ANRWatchDog.ANRListener() {
                @Override
                public void onAnrHappened(String dump) {
                    saveCatchInfo2File(dump);
                }
            });

            // A Thread can be started only once, so checking for NEW avoids an
            // IllegalThreadStateException when the watchdog singleton is already running.
            if (ANRWatchDog.getInstance().getState() == Thread.State.NEW)
                ANRWatchDog.getInstance().start();

        }

    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        try {
            // Any exception from interrupting the watchdog is printed, and super.onTerminate still
            // runs.
            ANRWatchDog.getInstance().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: the first activity moves count from 0 to 1 and resumes location; a second
        // activity started before the first stops takes it to 2 without another resume.
        if (count == 0) {
            BRMLog.d("viclee", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
            BRMLocationManager.getInstance().resumeLoc();
        }
        count++;

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A newly started activity starts before the previous one stops, so count stays above 0
        // while moving between screens and reaches 0 only when all are stopped.
        count--;
        if (count == 0) {
            BRMLog.d("viclee", ">>>>>>>>>>>>>>>>>>>切到后台  lifecycle");
            BRMLocationManager.getInstance().pauseLoc();
            /**********************前后台切换的监听**************************/
            if (!listers.isEmpty()) {
                for (OnBackGroundInterface obgi : listers) {
                    obgi.onBackGround();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying the main activity ends location listening for the whole app, even if other
        // activities remain.
        if (activity instanceof BRMMainActivity) {
            //结束整个app的定位监听。
            BRMLocationManager.getInstance().onDesLoc();
        }
    }


    /**
     * 保存错误信息到文件中
     *
     * @param ex
     */
    private void saveCatchInfo2File(String ex) {
        // Writes nothing when external storage is not mounted; errors from mkdirs or the write are
        // printed and dropped.
        StringBuffer sb = new StringBuffer();
        sb.append(ex);

        String date = formatter.format(new Date());
        // Appending the current milliseconds after the timestamp keeps two dumps from the same
        // second in separate files.
        String fileName = "anr-" + date + "-" + System.currentTimeMillis() + ".txt";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String path = anrDir + "/anr/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path + fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is no longer visible the whole Glide memory cache is cleared, and every
        // level is also passed on to Glide's trimMemory.
        if(level == TRIM_MEMORY_UI_HIDDEN){
           Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);
    }

    /**
     * 获取手机IMEI，现固定返回空字符串
     */
    public String getImme() {
        String deviceId = "";
        return deviceId;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears Glide's memory cache entirely when the system reports low memory.
        Glide.get(this).clearMemory();
    }
}
