// Stand-in for the map SDK: route search without the route server, answered at once with one straight line timed at a typical speed.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.Collections;

public class RoutePlanSearch {
    private static final double WALK = 1.2, BIKE = 4.0, TRANSIT = 5.5, DRIVE = 8.3; // metres per second

    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() { return new RoutePlanSearch(); }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) { this.listener = listener; }

    public void destroy() { listener = null; }

    private static boolean located(PlanNode from, PlanNode to) {
        return from != null && to != null && from.location != null && to.location != null;
    }

    private static int distance(PlanNode from, PlanNode to) { return (int) Math.round(DistanceUtil.getDistance(from.location, to.location)); }

    /**
     * Here the listener runs inside the search call, as do those of the other three searches
     * below, so anything set up after the call returns is not yet in place when the answer
     * arrives. The SDK asks its route server and answers later.
     */
    public void walkingSearch(WalkingRoutePlanOption o) {
        if (listener == null) return;
        if (!located(o.from, o.to)) { listener.onGetWalkingRouteResult(new WalkingRouteResult(null)); return; }
        int d = distance(o.from, o.to);
        listener.onGetWalkingRouteResult(new WalkingRouteResult(Collections.singletonList(new WalkingRouteLine(
                new RouteNode(o.from.location), new RouteNode(o.to.location), d, (int) Math.round(d / WALK)))));
    }

    public void bikingSearch(BikingRoutePlanOption o) {
        if (listener == null) return;
        if (!located(o.from, o.to)) { listener.onGetBikingRouteResult(new BikingRouteResult(null)); return; }
        int d = distance(o.from, o.to);
        listener.onGetBikingRouteResult(new BikingRouteResult(Collections.singletonList(new BikingRouteLine(
                new RouteNode(o.from.location), new RouteNode(o.to.location), d, (int) Math.round(d / BIKE)))));
    }

    public void transitSearch(TransitRoutePlanOption o) {
        if (listener == null) return;
        if (!located(o.from, o.to)) { listener.onGetTransitRouteResult(new TransitRouteResult(null)); return; }
        int d = distance(o.from, o.to);
        listener.onGetTransitRouteResult(new TransitRouteResult(Collections.singletonList(new TransitRouteLine(
                new RouteNode(o.from.location), new RouteNode(o.to.location), d, (int) Math.round(d / TRANSIT)))));
    }

    public void drivingSearch(DrivingRoutePlanOption o) {
        if (listener == null) return;
        if (!located(o.from, o.to)) { listener.onGetDrivingRouteResult(new DrivingRouteResult(null)); return; }
        int d = distance(o.from, o.to);
        listener.onGetDrivingRouteResult(new DrivingRouteResult(Collections.singletonList(new DrivingRouteLine(
                new RouteNode(o.from.location), new RouteNode(o.to.location), d, (int) Math.round(d / DRIVE)))));
    }
}
