// Stand-in for the map SDK: the camera (centre, zoom level, screen point of the centre).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    static final float MIN_ZOOM = 3, MAX_ZOOM = 21;

    final LatLng target;
    public final float zoom;
    final Point targetScreen;

    MapStatus(LatLng target, float zoom, Point targetScreen) {
        this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        this.targetScreen = targetScreen;
    }

    // Unset builder fields keep the value of the status it is applied to.
    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;
        private Point targetScreen;

        public Builder target(LatLng target) { this.target = target; return this; }

        public Builder zoom(float zoom) { this.zoom = zoom; return this; }

        public Builder targetScreen(Point targetScreen) { this.targetScreen = targetScreen; return this; }

        public MapStatus build() { return new MapStatus(target, zoom, targetScreen); }
    }
}
