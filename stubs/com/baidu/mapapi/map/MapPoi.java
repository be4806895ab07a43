// Stand-in for the map SDK: a point of interest on the base map (the flat stand-in map has none).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    LatLng position;

    public LatLng getPosition() { return position; }
}
