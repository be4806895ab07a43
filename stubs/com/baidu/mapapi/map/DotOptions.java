// Stand-in for the map SDK: dot settings.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class DotOptions extends OverlayOptions {
    LatLng center;
    int color = 0xFF000000;

    public DotOptions center(LatLng center) { this.center = center; return this; }

    public DotOptions color(int color) { this.color = color; return this; }
}
