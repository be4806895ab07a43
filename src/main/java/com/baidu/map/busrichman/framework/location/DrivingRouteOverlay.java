/*
 * Draws a driving route in the opaque colour 0xff8a2be2; setData hands the line to
 * RouteOverlay.setRoute.
 */
package com.baidu.map.busrichman.framework.location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends RouteOverlay {

    public DrivingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap, 0xff8a2be2);
    }

    public void setData(DrivingRouteLine line) {
        setRoute(line);
    }
}
