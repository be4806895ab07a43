/*
 * Draws a transit route in the opaque colour 0xffff8c00; setData hands the line to
 * RouteOverlay.setRoute.
 */
package com.baidu.map.busrichman.framework.location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitRouteOverlay extends RouteOverlay {

    public TransitRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap, 0xffff8c00);
    }

    public void setData(TransitRouteLine line) {
        setRoute(line);
    }
}
