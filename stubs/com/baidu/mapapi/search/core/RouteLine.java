// Stand-in for the map SDK: a planned route, here one straight line from start to end.
package com.baidu.mapapi.search.core;

public class RouteLine {
    private final RouteNode starting, terminal;
    private final int distance, duration;

    protected RouteLine(RouteNode starting, RouteNode terminal, int distance, int duration) {
        this.starting = starting;
        this.terminal = terminal;
        this.distance = distance;
        this.duration = duration;
    }

    public RouteNode getStarting() { return starting; }

    public RouteNode getTerminal() { return terminal; }

    public int getDistance() { return distance; }

    public int getDuration() { return duration; }
}
