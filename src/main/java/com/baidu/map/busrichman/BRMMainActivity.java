/*
 * Single host activity for the fragment pages: it sets up an immersive full-screen window,
 * background keep-alive, the global loading view, the root fragment and the page navigator, then
 * starts statistics reporting. It listens to the orientation sensor, storing each heading in
 * BRMLocationManager and reposting the raw event on EventBus, and unregisters that listener in
 * onDestroy. Keyboard hiding and volume-key presses become BRMNotificationCenter notifications,
 * and the volume keys are consumed. In debug builds two views get diagnostic click handlers;
 * otherwise both are removed.
 */
package com.baidu.map.busrichman;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.utils.FileSizeUtil;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMDebug;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.page.BRMPageNavigator;
import com.baidu.map.busrichman.framework.utils.AndroidBug5497Workaround;
import com.baidu.map.busrichman.framework.utils.KeepAppLongLiveUtil;
import com.baidu.mobstat.StatService;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.OnKeyboardListener;

import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;

public class BRMMainActivity extends SupportActivity implements SensorEventListener {

    /**
     * Obtained in onCreate and used again in onDestroy to unregister this activity.
     */
    private SensorManager mSensorManager;//sensor服务

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BRMLog.d("tag", "" + requestCode + permissions + grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView; Android throws if content has already
        // been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        //沉浸式状态栏
        ImmersionBar.with(this)
                .fullScreen(true)
                .keyboardEnable(true)
                .transparentBar()
                .statusBarDarkFont(false)
                .transparentStatusBar()
                .navigationBarColor(R.color.white)
                .hideBar(BarHide.FLAG_SHOW_BAR)
                .setOnKeyboardListener(new OnKeyboardListener() {
                    @Override
                    public void onKeyboardChange(boolean isOpen, int keyboardHeight) {
                        // Only closing the keyboard is posted; opening sends nothing and
                        // keyboardHeight is unused.
                        if (!isOpen) {
                            BRMNotificationCenter.defaultCenter().postNotification("KEYBOARD_HIDE", null);
                        }

                    }
                }).init();

        //声明后台保活
        KeepAppLongLiveUtil.addBatterIgnorePermission(this,this.getPackageName());
        KeepAppLongLiveUtil.grayAlive(this.getApplicationContext());
        //全局设置loading加载
        BRMLoadingView.initBRMLoadingView(this);

        // On recreation savedInstanceState is non-null and the fragment framework restores the
        // existing fragments, so adding the root page again would duplicate it.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.main_layout, new BRMRootPage());
        }
        // Registers this instance with the navigator singleton on every create, including
        // recreations.
        BRMPageNavigator.getInstance().setmActivity(this);

        debugUI();

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Orientation updates arrive at the SENSOR_DELAY_UI rate and go to onSensorChanged.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

        initMTJ();
        uploadFileSizeInfo();
    }

    /**
     * Formats total and free internal storage, keeps the text before the first "G" (for example
     * "12.5G" gives "12.5", while "512M" has no G and stays whole), and reports both with the
     * display name as one StatService event; any exception is printed.
     */
    private void uploadFileSizeInfo(){
        try {
            String userName = BRMAccountModel.getInstance().getDisplayName();
            String freeMem = FileSizeUtil.formatFileSize(FileSizeUtil.getAvailableInternalMemorySize(),false);
            String allFreeMem = FileSizeUtil.formatFileSize(FileSizeUtil.getTotalInternalMemorySize(),false);
            Map<String, String> kv = new HashMap<String, String>();
            kv.put("空间总大小",""+allFreeMem.toString().split("G")[0]);
            kv.put("可用空间",""+freeMem.toString().split("G")[0]);
            // String concatenation turns a null display name into the text "null".
            kv.put("用户百度名",""+userName);
            StatService.onEvent(this, "1", "设备空间大小", 1, kv);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Statistics are initialised and started only when a non-empty display name exists, and that
     * name becomes the user id; otherwise no session is started here.
     */
    private void initMTJ(){
        try {
            String userName = BRMAccountModel.getInstance().getDisplayName();
            if(userName != null && userName.length() > 0){
                StatService.init(this, MTJUtils.getBaiduMTJAK(this),userName);
                StatService.setUserId(BRMMainActivity.this,userName);
                StatService.setAuthorizedState(this,true);
                StatService.autoTrace(this);
                StatService.start(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor, values[0] is the azimuth in degrees; the cast truncates it,
        // so 123.7 becomes 123.
        int direction = (int) event.values[SensorManager.DATA_X];
        BRMLocationManager.getInstance().mCurrentDirection = direction;
        // Subscribers receive the SensorEvent object itself, not the converted direction.
        EventBus.getDefault().post(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no sensor updates reach this activity once it is
        // destroyed.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Both views are removed through testPlugin's parent, so debugUI is removed only if it shares
     * that parent.
     */
    private void debugUI() {
        View debugUI = findViewById(R.id.debugUI);
        View testPlugin = findViewById(R.id.testPlugin);
        if (BRMDebug.DEBUG) {
            debugUI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFragmentStackHierarchyView();
                    // Shows the fragment stack view plus a toast naming the class of the top
                    // fragment.
                    BRMToast.showToast(BRMMainActivity.this, "栈顶:" + getTopFragment().getClass().getSimpleName());
                }
            });
            testPlugin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BRMLog.d("isHas:"+AndroidBug5497Workaround.isVirtualKeyShow(BRMMainActivity.this));
                }

            });
        } else {
            ViewGroup vg = (ViewGroup) testPlugin.getParent();
            vg.removeView(debugUI);
            vg.removeView(testPlugin);
        }
    }

    /**
     * 设置透明状态栏
     *
     * @param translucent 是否设置半透明状态
     */
    private void setTranslucentStatus(boolean translucent) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (translucent) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 拦截音量键的消息，不给系统响应动画
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            // 发送通知
            HashMap<String, Object> map = new HashMap<String, Object>();
            BRMNotificationCenter.defaultCenter().postNotification("volume_key_clicked", map);

            return true;
        }
        else
        {
            // Every other key follows the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }
}
