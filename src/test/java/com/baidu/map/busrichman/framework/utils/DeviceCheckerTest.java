/*
 * Checks that DeviceChecker.isRealDevice rejects two emulator signs set through ShadowBuild, a
 * generic fingerprint and goldfish hardware. It also reads the static ERROR code left by the check
 * that failed.
 */
package com.baidu.map.busrichman.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.map.busrichman.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refusesEmulatorBuildsByEitherBuildCheck() {
        Host.applyPhone(context);
        assertTrue(DeviceChecker.isRealDevice(context));

        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:11/test-keys");
        assertFalse(DeviceChecker.isRealDevice(context));
        assertEquals(1002, DeviceChecker.ERROR);

        // Phone values are applied again before the hardware change, so the fingerprint set above
        // does not carry into this case and the code is 1003.
        Host.applyPhone(context);
        ShadowBuild.setHardware("goldfish");
        assertFalse(DeviceChecker.isRealDevice(context));
        assertEquals(1003, DeviceChecker.ERROR);
    }
}
