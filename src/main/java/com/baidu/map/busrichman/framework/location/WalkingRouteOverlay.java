/*
 * Draws a walking route in the opaque colour 0xff3cb371; setData hands the line to
 * RouteOverlay.setRoute.
 */
package com.baidu.map.busrichman.framework.location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay extends RouteOverlay {

    public WalkingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap, 0xff3cb371);
    }

    public void setData(WalkingRouteLine line) {
        setRoute(line);
    }
}
