// Stand-in for the map SDK: walking route search answer; no lines when a plan node has no location.
package com.baidu.mapapi.search.route;

import java.util.List;

public class WalkingRouteResult {
    private final List<WalkingRouteLine> lines;

    WalkingRouteResult(List<WalkingRouteLine> lines) { this.lines = lines; }

    public List<WalkingRouteLine> getRouteLines() { return lines; }
}
