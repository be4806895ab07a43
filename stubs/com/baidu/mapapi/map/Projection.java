// Stand-in for the map SDK: screen pixels <-> bd09 degrees through Mercator at the map's current camera and view size.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) { this.map = map; }

    // Map units (about metres at the equator) per pixel: 1 at zoom 18, doubling per level out.
    private double unitsPerPixel() { return Math.pow(2, 18 - map.status.zoom); }

    private Point origin() {
        MapStatus s = map.status;
        return s.targetScreen != null ? s.targetScreen : new Point(map.view.getWidth() / 2, map.view.getHeight() / 2);
    }

    public Point toScreenLocation(LatLng ll) {
        GeoPoint c = CoordUtil.ll2mc(map.status.target), p = CoordUtil.ll2mc(ll);
        double u = unitsPerPixel();
        Point o = origin();
        return new Point((int) Math.round(o.x + (p.getLongitudeE6() - c.getLongitudeE6()) / u),
                (int) Math.round(o.y - (p.getLatitudeE6() - c.getLatitudeE6()) / u));
    }

    public LatLng fromScreenLocation(Point pt) {
        GeoPoint c = CoordUtil.ll2mc(map.status.target);
        double u = unitsPerPixel();
        Point o = origin();
        return CoordUtil.mc2ll(new GeoPoint(c.getLatitudeE6() - (pt.y - o.y) * u, c.getLongitudeE6() + (pt.x - o.x) * u));
    }

    public float metersToEquatorPixels(float meters) { return (float) (meters / unitsPerPixel()); }
}
