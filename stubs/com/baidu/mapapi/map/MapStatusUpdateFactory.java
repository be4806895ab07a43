// Stand-in for the map SDK: camera changes.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(final MapStatus s) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus cur, int width, int height) {
                return new MapStatus(s.target != null ? s.target : cur.target, Float.isNaN(s.zoom) ? cur.zoom : s.zoom,
                        s.targetScreen != null ? s.targetScreen : cur.targetScreen);
            }
        };
    }

    public static MapStatusUpdate newLatLng(LatLng target) { return newMapStatus(new MapStatus(target, Float.NaN, null)); }

    public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) { return newMapStatus(new MapStatus(target, zoom, null)); }

    public static MapStatusUpdate zoomTo(float zoom) { return newMapStatus(new MapStatus(null, zoom, null)); }

    // Centres the box and picks the closest zoom at which it fits the view.
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus cur, int width, int height) {
                GeoPoint ne = CoordUtil.ll2mc(bounds.northeast), sw = CoordUtil.ll2mc(bounds.southwest);
                LatLng centre = CoordUtil.mc2ll(new GeoPoint((ne.getLatitudeE6() + sw.getLatitudeE6()) / 2,
                        (ne.getLongitudeE6() + sw.getLongitudeE6()) / 2));
                if (width <= 0 || height <= 0) return new MapStatus(centre, cur.zoom, cur.targetScreen);
                double unitsPerPixel = Math.max((ne.getLongitudeE6() - sw.getLongitudeE6()) / width,
                        (ne.getLatitudeE6() - sw.getLatitudeE6()) / height);
                float zoom = unitsPerPixel <= 0 ? MapStatus.MAX_ZOOM : (float) (18 - Math.log(unitsPerPixel) / Math.log(2));
                return new MapStatus(centre, zoom, cur.targetScreen);
            }
        };
    }
}
