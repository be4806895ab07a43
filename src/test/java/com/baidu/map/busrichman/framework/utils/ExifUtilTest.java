package com.baidu.map.busrichman.framework.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the photo-saving path formats a photo's GPS fields and the Mercator numbers it stores. */
@RunWith(RobolectricTestRunner.class)
public class ExifUtilTest {

    @Test
    public void formatsGpsFieldsAndPlainNumbers() {
        Location south = new Location("gps");
        south.setLatitude(-10.25);
        south.setLongitude(116.125);
        south.setAltitude(-12.7);
        ExifInfo info = new ExifInfo();
        info.setGpsLocation(south);
        info.setOrientation(290);
        // -10.25 gives 10°15'0" with ref S. 116.125 gives 116°7'30", with the seconds as
        // 30000/1000.
        assertEquals("10/1,15/1,0/1000", info.gpsLatitude);
        assertEquals("S", info.gpsLatitudeRef);
        assertEquals("116/1,7/1,30000/1000", info.gpsLongitude);
        assertEquals("E", info.gpsLongitudeRef);
        // Altitude -12.7 is stored as "12/1" with ref "1", so the fraction is cut, not rounded.
        assertEquals("12/1", info.gpsAltitude);
        assertEquals("1", info.gpsAltitudeRef);
        assertEquals("290", info.orientation);

        // Mercator values go into the Make tag and the station position as plain decimals.
        assertEquals("12958160", ExifUtil.removeEInDouble(12958160.0));
        // No exponent form; a fraction is kept and a whole value has no ".0".
        assertEquals("13521400.5", ExifUtil.removeEInDouble(13521400.5));
        assertEquals("3641000.25", ExifUtil.removeEInDouble(3641000.25));
    }
}
