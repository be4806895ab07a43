/*
 * Draws a cycling route in the opaque colour 0xff1e90ff; setData hands the line to
 * RouteOverlay.setRoute.
 */
package com.baidu.map.busrichman.framework.location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.BikingRouteLine;

public class BikingRouteOverlay extends RouteOverlay {

    public BikingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap, 0xff1e90ff);
    }

    public void setData(BikingRouteLine line) {
        setRoute(line);
    }
}
