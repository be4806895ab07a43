package com.baidu.map.busrichman.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.baidu.map.busrichman.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passesAPhoneAndRefusesOneWithoutLightSensor() {
        Host.applyPhone(context);
        assertTrue(DeviceChecker.isRealDevice(context));

        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT));
        assertFalse(DeviceChecker.isRealDevice(context));
        assertEquals(1001, DeviceChecker.ERROR);
    }

    @Test
    public void refusesAnEmulatorBuild() {
        Host.applyPhone(context);
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:11/test-keys");
        assertFalse(DeviceChecker.isRealDevice(context));
        assertEquals(1002, DeviceChecker.ERROR);
    }
}
