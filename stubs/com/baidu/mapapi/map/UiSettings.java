// Stand-in for the map SDK: gesture and compass switches.
package com.baidu.mapapi.map;

public class UiSettings {
    /**
     * The flags are stored, but in this stub no gesture moves the map.
     */
    boolean zoomGestures = true, scrollGestures = true, rotateGestures = true, compass = true;

    public void setZoomGesturesEnabled(boolean on) { zoomGestures = on; }

    public void setScrollGesturesEnabled(boolean on) { scrollGestures = on; }

    public void setRotateGesturesEnabled(boolean on) { rotateGestures = on; }

    public void setCompassEnabled(boolean on) { compass = on; }
}
