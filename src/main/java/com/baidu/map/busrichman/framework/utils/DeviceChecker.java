/*
 * Decides whether the app runs on a physical phone by chaining six probes: a named Bluetooth
 * adapter, a light sensor, a Wi-Fi connection info object, an activity that handles a dial intent,
 * and two scans of Build strings for emulator markers. Each probe that reaches its result writes
 * its own code into the shared static ERROR. The value left after isRealDevice is therefore the
 * one from the last probe that ran.
 */
package com.baidu.map.busrichman.framework.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

public class DeviceChecker {

    /**
     * Shared by all probes and overwritten by each one. 0 means the last probe passed, and 1000 to
     * 1005 name the probe that failed.
     */
    public static int ERROR = 0;
    private static final int ERROR_OK = 0;
    private static final int ERROR_NO_BLUETOOTH = 1000;
    private static final int ERROR_NO_LIGHT_SENSOR = 1001;
    private static final int ERROR_DEVICE_INFO = 1002;
    private static final int ERROR_DEVICE_INFO2 = 1003;
    private static final int ERROR_NO_WIFI = 1004;
    private static final int ERROR_NO_TEL_DIAL = 1005;
    /**
     * 检查是否是真机
     */
    public static boolean isRealDevice(Context context) {
        // The && chain stops at the first failing probe, so later probes do not run and ERROR
        // keeps that probe's code. When all pass, the final Build scan leaves ERROR at 0.
        return hasBlueTooth()
                && hasLightSensorManager(context)
                && hasWifiInfo(context)
                && canTelDial(context)
                && !isEmulatorByDeviceInfo()
                && !isEmulatorByDeviceInfo2();
    }

    private static boolean hasBlueTooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter fails the check without writing ERROR, so ERROR keeps whatever an
        // earlier call left there.
        if (bluetoothAdapter == null) {
            return false;
        } else {
            String name = bluetoothAdapter.getName();
            // An adapter whose name is null or empty counts as absent.
            if (TextUtils.isEmpty(name)) {
                ERROR = ERROR_NO_BLUETOOTH;
                return false;
            } else {
                ERROR = ERROR_OK;
                return true;
            }
        }
    }

    private static Boolean hasLightSensorManager(Context context) {
        SensorManager sensor = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only the presence of a light sensor is probed; no listener is registered.
        if (sensor.getDefaultSensor(Sensor.TYPE_LIGHT) == null){
            ERROR = ERROR_NO_LIGHT_SENSOR;
            return false;
        }else{
            ERROR = ERROR_OK;
            return true;
        }
    }

    private static boolean isEmulatorByDeviceInfo() {
        // One marker is enough. The vbox and test-keys fingerprint tests ignore case, while the
        // generic prefix and the MODEL, MANUFACTURER, BRAND, DEVICE and PRODUCT tests are
        // case-sensitive.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)) {
            ERROR = ERROR_DEVICE_INFO;
            return true;
        }else{
            ERROR = ERROR_OK;
            return false;
        }
    }

    private static boolean isEmulatorByDeviceInfo2() {
        // Joining seven fields without separators lets a marker match across a field boundary.
        // Short markers such as sdk or x86 flag the device wherever they appear; for example, the
        // model Android SDK built for x86 hits both.
        String deviceInfo = Build.FINGERPRINT + Build.DEVICE + Build.MODEL + Build.BRAND + Build.PRODUCT + Build.MANUFACTURER + Build.HARDWARE;
        deviceInfo = deviceInfo.toLowerCase();
        if (deviceInfo.contains("keyshlteatt")
                || deviceInfo.contains("kot49h")
                || deviceInfo.contains("generic")
                || deviceInfo.contains("unknown")
                || deviceInfo.contains("emulator")
                || deviceInfo.contains("sdk")
                || deviceInfo.contains("genymotion")
                || deviceInfo.contains("x86")
                || deviceInfo.contains("goldfish")
                || deviceInfo.contains("test-keys")) {
            ERROR = ERROR_DEVICE_INFO2;
            return true;
        }else{
            ERROR = ERROR_OK;
            return false;
        }

    }

    private static boolean hasWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Only a null WifiInfo fails; the connection state inside it is not examined.
        if (info == null){
            ERROR = ERROR_NO_WIFI;
            return false;
        }else{
            ERROR = ERROR_OK;
            return true;
        }
    }

    private static boolean canTelDial(Context context) {
        Intent intent = new Intent();
        // The digits only give the URI a tel scheme. resolveActivity returns null when no
        // installed activity handles ACTION_DIAL for it, which fails the probe.
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        if (componentName == null){
            ERROR = ERROR_NO_TEL_DIAL;
            return false;
        }else{
            ERROR = ERROR_OK;
            return true;
        }
    }
}
