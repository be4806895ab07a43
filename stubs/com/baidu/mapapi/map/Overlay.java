// Stand-in for the map SDK: a drawn item kept by a map until removed.
package com.baidu.mapapi.map;

public class Overlay {
    final OverlayOptions options;
    BaiduMap map;

    Overlay(OverlayOptions options) { this.options = options; }

    public void remove() {
        if (map != null) map.removeOverlay(this);
    }
}
