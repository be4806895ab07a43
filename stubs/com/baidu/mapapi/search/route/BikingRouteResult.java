// Stand-in for the map SDK: biking route search answer; no lines when a plan node has no location.
package com.baidu.mapapi.search.route;

import java.util.List;

public class BikingRouteResult {
    private final List<BikingRouteLine> lines;

    BikingRouteResult(List<BikingRouteLine> lines) { this.lines = lines; }

    public List<BikingRouteLine> getRouteLines() { return lines; }
}
