/*
 * Wraps the Baidu LocationClient in a lazily created singleton that runs repeated high-accuracy
 * fixes and fans each one out. initManager must run first: it prepares the foreground
 * notification, creates the client, applies the shared option, registers MyBDLocationListener and
 * starts it. Each fix passes through onReceiveLocation, which posts it on EventBus, stores the
 * city, replaces the shared current point and calls every registered LocationChangeListener. The
 * pause, resume and destroy calls switch the client between foreground-service mode and normal
 * running. The getters serve the latest point, raw location and city name, falling back to stored
 * or parsed values.
 */
package com.baidu.map.busrichman.framework.location;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.framework.LocationChangeListener;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;

import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 定位管理类
 */
public class BRMLocationManager {

    /**
     * Single instance built by getInstance; the Context beside it is static and replaced on every
     * initManager call.
     */
    private static BRMLocationManager g_LocationManager = null;
    private static Context mContext = null;
    /**
     * 定位服务的客户端。宿主程序在客户端声明此类，并调用，目前只支持在主线程中启动
     */
    private LocationClient mLocationClient = null;
    /**
     * Lock that makes startLoc and endLoc check isStarted and then start or stop as one step.
     */
    private Object locObj = new Object();
    MyBDLocationListener mLocListener = null;
    private String mCurrentCityCode;

    private String mCurrentCityName;
    /**
     * Starts as an all-zero point, which BRMPoint.isValid treats as invalid, and is replaced by a
     * new object on each fix.
     */
    private static BRMPoint mCurrentLocation = new BRMPoint();

    public static int mCurrentDirection = 0;
    public static int orientation = 0;

    /**
     * Static and shared by all callers; add and remove are synchronized on the manager, and as a
     * HashSet it ignores duplicates and notifies in no fixed order.
     */
    public static HashSet<LocationChangeListener> listeners = new HashSet<>();

    /**
     * Set to SystemClock.elapsedRealtime() on every fix; volatile so other threads read the time
     * of the latest callback.
     */
    public volatile long currentTime;
    private boolean isOnlyOneTime;


    public static class EventGpsRadius {
        public int radius = 0;

        public EventGpsRadius(int r) {
            radius = r;
        }
    }


    /**
     * Private, so getInstance is the only way to create it; the listener exists before any client
     * does.
     */
    private BRMLocationManager() {
        mLocListener = new MyBDLocationListener();
    }

    /**
     * The context is stored even on repeat calls, but the client is built only once; the listener
     * is registered before the first start so the first fix already reaches it.
     */
    public void initManager(Context context) {
        mContext = context;
        if (mLocationClient == null && mContext != null) {
            // Builds the notification that pauseLoc later hands to the client, so it must run
            // before any pause.
            settingLocInForeground(context);
            mLocationClient = new LocationClient(context);
            mLocationClient.setLocOption(getDefaultLocationClientOption());
            if (mLocListener == null)
                mLocListener = new MyBDLocationListener();
            registerListener(mLocListener);            // 注册监听函数
            startLoc(BRMLocationMode.Hight_Accuracy, false);
        }
    }


    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static BRMLocationManager getInstance() {
        if (null == g_LocationManager) {
            synchronized (LocationManager.class) {
                if (null == g_LocationManager) {
                    g_LocationManager = new BRMLocationManager();
                }
            }
        }
        return g_LocationManager;
    }

    public void restartLoc() {
        Log.d("locationmanager", "restartLoc: ");
        if (mLocationClient != null) {
            getInstance().endLoc();
            mLocationClient.setLocOption(getDefaultLocationClientOption());
            // Unregistering before registering again keeps a single registration of the same
            // listener.
            unregisterListener();
            if (mLocListener == null)
                mLocListener = new MyBDLocationListener();
            registerListener(mLocListener);            // 注册监听函数
            mLocationClient.start();
        }
    }

    /**
     * The client runs with whatever option was last set on it; starting is skipped if it is
     * already running or before initManager has created it.
     */
    public void startLoc(BRMLocationMode mode, boolean isOnlyOneTime) {
        Log.d("locationmanager:", "startLoc");
        this.isOnlyOneTime = isOnlyOneTime;
        synchronized (locObj) {
            if (mLocationClient != null && !mLocationClient.isStarted()) {
                mLocationClient.start();
            }
        }

    }

    /**
     * Stops only a running client, under the same lock as startLoc.
     */
    public void endLoc() {
        Log.d("locationmanager:", "endloc");
        synchronized (locObj) {
            if (mLocationClient != null && mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
        }
    }

    LocationClientOption mOption;

    /**
     * Built once and cached, so initManager and restartLoc apply the same option object: bd09
     * coordinates, GPS on, a fix every 1000 ms and address lookup.
     */
    public LocationClientOption getDefaultLocationClientOption() {
        if (mOption == null) {
            mOption = new LocationClientOption();
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
            mOption.setCoorType("bd09");//可选，默认gcj02，设置返回的定位结果坐标系
            mOption.setOpenGps(true);
            mOption.setScanSpan(1000);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
            mOption.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
            mOption.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
            mOption.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        }
        return mOption;
    }

    private Notification notification;
    private NotificationUtils mNotificationUtils;

    /**
     * From Android O the Builder comes from NotificationUtils; below O it is built here with a
     * PendingIntent that opens BRMMainActivity when tapped. Both paths store the result in
     * notification, which pauseLoc passes to the client.
     */
    public void settingLocInForeground(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationUtils = new NotificationUtils(context);
            Notification.Builder builder2 = null;
            builder2 = mNotificationUtils.
                    getAndroidChannelNotification
                            ("百度地图公交侠", "正在后台定位");
            notification = builder2.build();
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            Intent notificationIntent = new Intent(context, BRMMainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            builder.setContentIntent(pendingIntent).setContentTitle("百度地图公交侠")
                    .setContentText("正在后台定位").setWhen(System.currentTimeMillis());
            notification = builder.build();
        }
        notification.defaults = Notification.DEFAULT_SOUND;
    }

    /**
     * 添加定位监听器
     *
     * @param listener
     */
    public synchronized void addLocationChangeListener(LocationChangeListener listener) {
        // Null listeners and ones already present are ignored, so adding the same listener twice
        // still gives one callback per fix.
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }


    /**
     * 移除定位的监听器
     *
     * @param listener
     */
    public synchronized void removeLocationChangeListener(LocationChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }



    /**
     * 注册监听函数
     *
     * @param listener
     * @return
     */
    public boolean registerListener(BDAbstractLocationListener listener) {
        // Returns false only for a null listener; it uses the client, so it must follow client
        // creation in initManager.
        boolean isSuccess = false;
        if (listener != null) {
            mLocationClient.registerLocationListener(listener);
            isSuccess = true;
        }
        return isSuccess;
    }


    /**
     * Casts truncate the degrees to whole numbers, e.g. 39.91 becomes 39. Returns the current
     * location if the SDK has no last-known location.
     */
    public BRMPoint getLastLocation() {
        // Reads the SDK's cached fix instead of waiting for a new one.
        BDLocation lastKnownLocation = mLocationClient.getLastKnownLocation();
        if (lastKnownLocation == null) {
            return mCurrentLocation;
        }
        // The returned point keeps loctype and timeStamp at 0, unlike the points built in
        // onReceiveLocation.
        return new BRMPoint((int) lastKnownLocation.getLatitude(), (int) lastKnownLocation.getLongitude(), (int) lastKnownLocation.getRadius());
    }

    public void unregisterListener() {

        if (mLocListener != null) {
            mLocationClient.unRegisterLocationListener(mLocListener);
        }

    }


    /**
     * False before initManager has created the client, otherwise the client's own started state.
     */
    public boolean isHasStarted() {
        if (mLocationClient == null) {
            return false;
        }
        return mLocationClient.isStarted();
    }

    /**
     * Runs on each fix the client delivers; a null location is ignored, so state and listeners
     * keep the previous fix.
     */
    class MyBDLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            double radius = location.getRadius();
            // Every non-null fix is posted on the default EventBus first, whatever its locType,
            // failures included.
            EventBus.getDefault().post(location);

            // Runs before mCurrentCityName is updated, so saveBaseInfo compares the new city with
            // the previous one.
            saveBaseInfo(location);
            mCurrentCityCode = location.getCityCode();
            mCurrentCityName = location.getCity();
            // A null or empty city falls back to the district.
            if (TextUtils.isEmpty(mCurrentCityName)) {
                mCurrentCityName = location.getDistrict();
            }
            // The fix is in bd09 Mercator metres (see the coorType option), so the integer casts
            // drop less than a metre.
            mCurrentLocation = new BRMPoint((int) location.getLatitude(), (int) location.getLongitude(), (int) location.getRadius());
            // The new point replaces the shared one before the listeners run, so
            // getCurrentLocation called during a callback returns this fix.
            mCurrentLocation.loctype = location.getLocType();
            mCurrentLocation.timeStamp = System.currentTimeMillis();
            // Each listener gets the same shared object, not a copy, so a change made by one is
            // seen by the rest and by getCurrentLocation.
            for (LocationChangeListener listener : listeners) {
                listener.onLocationChange(mCurrentLocation);
            }
            currentTime = SystemClock.elapsedRealtime();
            int errorcode = location.getLocType();
//            error code : 61 ; 描述 : gps定位成功
//            error code : 161 ; 描述 : 网络定位成功
//            error code : 66 ; 描述 : 离线定位成功，离线定位结果也是有效的
//            error code : 167 ; 描述 : 服务端网络定位失败
//            error code : 63 ; 描述 : 网络不同导致定位失败，请检查网络是否通畅
//            error code : 62 ; 描述 : 无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机


            StringBuffer sb = new StringBuffer(256);
            // Everything from here only builds diagnostic text; BRMLog.d prints it only when DEBUG
            // is on, but it is built on every fix.
            sb.append("time : ");
            /**
             * 时间也可以使用systemClock.elapsedRealtime()方法 获取的是自从开机以来，每次回调的时间；
             * location.getTime() 是指服务端出本次结果的时间，如果位置不发生变化，则时间不变
             */
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");
            sb.append(location.getLongitude());
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            sb.append("\ncity : ");
            sb.append(location.getCity());
            // GPS and network fixes add speed, satellites, height, direction, address and
            // district; offline and the three failure types add only a description; any other
            // locType adds nothing here.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());
                sb.append("\ndirection : ");
                sb.append(location.getDirection());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ncity : ");
                sb.append(location.getCity());
                sb.append("\nDistrict : ");
                sb.append(location.getDistrict());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());
                sb.append("\ndirection : ");
                sb.append(location.getDirection());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ncity : ");
                sb.append(location.getCity());
                sb.append("\nDistrict : ");
                sb.append(location.getDistrict());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到support@feedback.example，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ");
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }
            sb.append("\nlocationdescribe : ");
            sb.append(location.getLocationDescribe() + "\n");// 位置语义化信息
            List<Poi> list = location.getPoiList();// POI数据
            // The POI list may be null, in which case the POI section is skipped; each entry adds
            // its id, name and rank.
            if (list != null) {
                sb.append("\npoilist size = : ");
                sb.append(list.size());
                for (Poi p : list) {
                    sb.append("\npoi= : ");
                    sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
                }
            }
            BRMLog.d("BRMLocationManager", sb.toString());
        }
    }

    /**
     * Three modes named like the SDK's LocationMode values; startLoc accepts one.
     */
    public static enum BRMLocationMode {

        Hight_Accuracy, Battery_Saving, Device_Sensors;

        BRMLocationMode() {
        }
    }


    /**
     * Scans the running app processes for one whose name matches the given string exactly; any
     * exception, such as a null process list, yields false.
     */
    public boolean isCurrentProcessAlive() {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
                if (process.processName.equals("com.baidu.collector:remote")) {
                    BRMLog.d("onCreate", process.processName);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Last raw SDK fix, null until the first callback, in which case getCurrentCityName's address
     * fallback throws and the exception is caught.
     */
    private static BDLocation bd09Location;

    /**
     * Writes the city, or the district when the city is empty, to LOCATION_LAST_CITY through
     * BRMSystemCongfig, where getCurrentCityName reads it back when no city is cached.
     */
    private void saveBaseInfo(BDLocation bdl) {
        if (bdl != null) {
            bd09Location = bdl;
            if (!TextUtils.isEmpty(bdl.getCity())) {

                if (mCurrentCityName != bdl.getCity()) {
                    BRMSystemCongfig.getInstance().setStringValue("LOCATION_LAST_CITY", bdl.getCity());
                }
            } else if (!TextUtils.isEmpty(bdl.getDistrict())) {

                if (mCurrentCityName != bdl.getDistrict()) {
                    BRMSystemCongfig.getInstance().setStringValue("LOCATION_LAST_CITY", bdl.getDistrict());
                }
            }
        }
    }

    /**
     * Extracts the city from an address string. With 省 at index 2 and 市 at index 5 it returns
     * characters 3 to 5, the name ending in 市. With 区 before 市 it takes the text after 区 up to and
     * including 市. Otherwise it returns everything up to and including the first 市, or an empty
     * string when there is no 市.
     */
    public String findCityName(String cityName) {
        if (cityName == null || cityName.isEmpty()) {
            return "";
        }
        int mshiIndex = cityName.indexOf("市");
        int mshengIndex = cityName.indexOf("省");
        int mquIndex = cityName.indexOf("区");
        if (mshengIndex != -1 && mshiIndex != -1 && mshengIndex < mshiIndex) {
            // 要返回的是某某市
            cityName = cityName.substring(mshengIndex + 1, mshiIndex + 1);
        } else if (mquIndex != -1 && mquIndex < mshiIndex) {// 要返回的是某某区
            cityName = cityName.substring(mquIndex + 1, mshiIndex + 1);
        } else {
            // 要返回的是某某市
            cityName = cityName.substring(0, mshiIndex + 1);
        }
        return cityName;
    }


    public BDLocation getBd09Location() {
        return bd09Location;
    }

    public boolean isHasLocationInfo() {
        if (mCurrentLocation == null) {
            return false;
        } else {
            return true;
        }
    }

    public String getCurrentCityCode() {
        return mCurrentCityCode;
    }

    /**
     * Falls back in order: the cached name, the stored LOCATION_LAST_CITY value, then a name
     * parsed from the last raw fix's address, caching whichever fallback it uses. With no raw fix
     * yet, the exception is caught and the empty value is returned.
     */
    public String getCurrentCityName() {
        if (TextUtils.isEmpty(mCurrentCityName)) {
            mCurrentCityName = BRMSystemCongfig.getInstance().getStringValue("LOCATION_LAST_CITY", "");
        }
        if (mCurrentCityName != null) {
            if (mCurrentCityName.trim().isEmpty()) {
                try {
                    mCurrentCityName = findCityName(getBd09Location().getAddrStr());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mCurrentCityName;
    }


    public BRMPoint getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Leaves foreground-service mode and restarts the client; the counterpart of pauseLoc.
     */
    public void resumeLoc() {
        Log.d("locationmanager", "resumeLoc: ");
        if (mLocationClient != null) {
            mLocationClient.disableLocInForeground(true);
            mLocationClient.restart();
        }
    }

    /**
     * Leaves foreground mode the same way as resumeLoc, but stops the client instead of restarting
     * it.
     */
    public void onDesLoc() {
        Log.d("locationmanager", "onDesLoc: ");
        if (mLocationClient != null) {
            mLocationClient.disableLocInForeground(true);
            mLocationClient.stop();
        }
    }

    /**
     * Passes notification id 1 and the notification from settingLocInForeground, which must
     * already have run.
     */
    public void pauseLoc() {
        Log.d("locationmanager", "pauseLoc: ");
        if (mLocationClient != null) {
            // 切到后台时以前台服务通知继续定位
            mLocationClient.enableLocInForeground(1, notification);
        }
    }


    /**
     * Below API 19 it reports only whether the GPS provider is on, using the stored context. From
     * API 19 it reads the secure LOCATION_MODE setting, treating a missing value as off, so any
     * mode other than off counts as open.
     */
    public boolean isOpen(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            return isGPSEnabled;
        } else {
            int locationMode = 0;
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }
}
