// Stand-in for the map SDK: a transit route.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;

public class TransitRouteLine extends RouteLine {
    TransitRouteLine(RouteNode starting, RouteNode terminal, int distance, int duration) {
        super(starting, terminal, distance, duration);
    }
}
