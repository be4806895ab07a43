package com.baidu.map.busrichman;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

/** The device a real phone is, for the host: its build, a light sensor, a named Bluetooth adapter and a dialer. */
public final class PhoneProfile {

    private PhoneProfile() {
    }

    public static void apply(Context context) {
        ShadowBuild.setFingerprint("Xiaomi/cepheus/cepheus:11/RKQ1.200826.002/V12.5.1.0.RFACNXM:user/release-keys");
        ShadowBuild.setDevice("cepheus");
        ShadowBuild.setProduct("cepheus");
        ShadowBuild.setModel("MI 9");
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setHardware("qcom");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        BluetoothAdapter.getDefaultAdapter().setName("MI 9");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    }
}
