// Stand-in for the map SDK: ellipsoidal Mercator (Clarke 1866) between bd09 degrees and map units.
package com.baidu.mapapi.model;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordUtil {
    private static final double A = 6378206.4, B = 6356583.8, E = Math.sqrt(1 - B * B / (A * A));

    public static GeoPoint ll2mc(LatLng ll) {
        double s = E * Math.sin(Math.toRadians(ll.latitude));
        double y = A * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(ll.latitude) / 2) * Math.pow((1 - s) / (1 + s), E / 2));
        return new GeoPoint(y, A * Math.toRadians(ll.longitude));
    }

    public static LatLng mc2ll(GeoPoint mc) {
        double t = Math.exp(-mc.getLatitudeE6() / A), phi = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 20; i++) {
            double s = E * Math.sin(phi);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - s) / (1 + s), E / 2));
            if (Math.abs(next - phi) < 1e-13) { phi = next; break; }
            phi = next;
        }
        return new LatLng(Math.toDegrees(phi), Math.toDegrees(mc.getLongitudeE6() / A));
    }

    // Map units that cover radius metres on the ground at the given point.
    public static int getMCDistanceByOneLatLngAndRadius(LatLng ll, int radius) {
        double sin = Math.sin(Math.toRadians(ll.latitude));
        return (int) (radius * Math.sqrt(1 - E * E * sin * sin) / Math.cos(Math.toRadians(ll.latitude)));
    }
}
