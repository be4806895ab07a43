// Stand-in for the map SDK: driving route search answer; no lines when a plan node has no location.
package com.baidu.mapapi.search.route;

import java.util.List;

public class DrivingRouteResult {
    private final List<DrivingRouteLine> lines;

    DrivingRouteResult(List<DrivingRouteLine> lines) { this.lines = lines; }

    public List<DrivingRouteLine> getRouteLines() { return lines; }
}
