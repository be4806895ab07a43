// Stand-in for the map SDK: converts GPS (WGS84) or bd09 Mercator coordinates to bd09 degrees.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class CoordinateConverter {
    /**
     * Only two source types exist in this stub. The SDK's CoordType also has others, such as
     * COMMON. Any source other than BD09MC, null included, takes the GPS path in convert.
     */
    public enum CoordType { GPS, BD09MC }

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType type) { from = type; return this; }

    public CoordinateConverter coord(LatLng ll) { coord = ll; return this; }

    public LatLng convert() {
        if (coord == null) return null;
        if (from == CoordType.BD09MC) return CoordUtil.mc2ll(new GeoPoint(coord.latitude, coord.longitude));
        LatLng gcj = wgsToGcj(coord);
        double x = gcj.longitude, y = gcj.latitude, k = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * k);
        double t = Math.atan2(y, x) + 0.000003 * Math.cos(x * k);
        return new LatLng(z * Math.sin(t) + 0.006, z * Math.cos(t) + 0.0065);
    }

    // The project's GcjEncryptor (package-private) does the WGS84 to GCJ-02 step; outside China it leaves the point.
    private static LatLng wgsToGcj(LatLng ll) {
        try {
            Class<?> c = Class.forName("com.baidu.collector.utils.GcjEncryptor");
            Constructor<?> make = c.getDeclaredConstructor();
            make.setAccessible(true);
            Object enc = make.newInstance();
            Method encrypt = c.getDeclaredMethod("encrypt", double.class, double.class);
            encrypt.setAccessible(true);
            if ((Integer) encrypt.invoke(enc, ll.longitude, ll.latitude) != 0) return ll;
            java.lang.reflect.Field x = c.getDeclaredField("outputx"), y = c.getDeclaredField("outputy");
            x.setAccessible(true);
            y.setAccessible(true);
            return new LatLng(y.getDouble(enc), x.getDouble(enc));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
