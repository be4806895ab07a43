// Stand-in for the map SDK: marker settings.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    public enum MarkerAnimateType { drop }

    LatLng position;
    BitmapDescriptor icon;
    float anchorX = 0.5f, anchorY = 1f;
    Bundle extraInfo;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions anchor(float x, float y) { anchorX = x; anchorY = y; return this; }

    /**
     * flat is ignored in this stub; the SDK lays a flat marker on the map plane.
     */
    public MarkerOptions flat(boolean flat) { return this; }

    public MarkerOptions extraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; return this; }

    /**
     * Ignored in this stub; the SDK animates a drop marker falling into place.
     */
    public MarkerOptions animateType(MarkerAnimateType type) { return this; }

    @Override
    Overlay newOverlay() { return new Marker(this); }
}
