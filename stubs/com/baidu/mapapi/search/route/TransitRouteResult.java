// Stand-in for the map SDK: transit route search answer; no lines when a plan node has no location.
package com.baidu.mapapi.search.route;

import java.util.List;

public class TransitRouteResult {
    private final List<TransitRouteLine> lines;

    TransitRouteResult(List<TransitRouteLine> lines) { this.lines = lines; }

    public List<TransitRouteLine> getRouteLines() { return lines; }
}
