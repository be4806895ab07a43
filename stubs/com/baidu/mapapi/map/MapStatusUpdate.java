// Stand-in for the map SDK: a change to the camera, applied by BaiduMap.
package com.baidu.mapapi.map;

public abstract class MapStatusUpdate {
    abstract MapStatus apply(MapStatus current, int width, int height);
}
