// Stand-in for the map SDK: polyline settings (textures are not drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    List<LatLng> points;
    int width = 5, color = 0xFF000000;

    public PolylineOptions points(List<LatLng> points) { this.points = points; return this; }

    public PolylineOptions textureIndex(List<Integer> index) { return this; }

    public PolylineOptions width(int width) { this.width = width; return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions customTexture(BitmapDescriptor texture) { return this; }

    public PolylineOptions customTextureList(List<BitmapDescriptor> textures) { return this; }

    /**
     * Ignored in this stub, which always draws a solid line; the SDK dashes the line.
     */
    public PolylineOptions dottedLine(boolean dotted) { return this; }
}
