/*
 * Holds the points of one route and draws them as a single polyline in the subclass's colour, then
 * fits the map view around them. setRoute has to be called before addToMap and zoomToSpan. It
 * keeps only the route's start and end nodes, so the line drawn runs straight between those two
 * points.
 */
package com.baidu.map.busrichman.framework.location;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a planned route as one polyline on the map and zooms the map to it; the four route kinds
 * differ only in colour.
 */
abstract class RouteOverlay {

    private static final int LINE_WIDTH = 10;

    private final BaiduMap mBaiduMap;
    private final int mColor;
    private final List<LatLng> mPoints = new ArrayList<>();

    RouteOverlay(BaiduMap baiduMap, int color) {
        mBaiduMap = baiduMap;
        mColor = color;
    }

    /**
     * Clearing first makes each call replace the previous route; a null line leaves no points, so
     * addToMap and zoomToSpan then do nothing.
     */
    void setRoute(RouteLine line) {
        mPoints.clear();
        if (line != null) {
            addNode(line.getStarting());
            addNode(line.getTerminal());
        }
    }

    private void addNode(RouteNode node) {
        // Nodes without a location are skipped, so a route can end up with one point or none.
        if (node != null && node.getLocation() != null) {
            mPoints.add(node.getLocation());
        }
    }

    public void addToMap() {
        // A polyline needs at least two points, so a route with only a start or only an end is not
        // drawn.
        if (mBaiduMap != null && mPoints.size() >= 2) {
            // The points go in as a new list, so a later setRoute clearing mPoints does not change
            // the list passed to the map.
            mBaiduMap.addOverlay(new PolylineOptions().points(new ArrayList<>(mPoints)).width(LINE_WIDTH).color(mColor));
        }
    }

    public void zoomToSpan() {
        if (mBaiduMap == null || mPoints.isEmpty()) {
            return;
        }
        // The bounds cover every point; with a single point the map still moves to it even though
        // addToMap draws nothing.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : mPoints) {
            builder.include(point);
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }
}
