/*
 * Shares one MapView across the process and fits the map to a set of points. setMapView has to be
 * called before getMapStatus, updateMapByZoom or updateMapBound, because all three go through the
 * stored view. getMapViewMapBound turns points into padded LatLngBounds for updateMapBound.
 * updateMapByZoom instead centres on the points and picks a zoom level from their span, using
 * getLevel with the paired distanceArr and levelArr tables. getMin and getMax scan a list and need
 * at least one element.
 */
package com.baidu.map.busrichman.basicwork.mapview;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图单例，负责计算并设置地图的显示范围与缩放级别
 */
public class MapViewFactory {

    /**
     * The instance lives in the nested Holder class, which the JVM initialises on the first
     * getInstance call, so every caller shares the one object and its MapView.
     */
    public static MapViewFactory getInstance() {
        return Holder.sInstance;
    }

    static class Holder {
        static final MapViewFactory sInstance = new MapViewFactory();
    }

    /**
     * Null until setMapView runs; getMapStatus, updateMapByZoom and updateMapBound all dereference
     * it.
     */
    private MapView mapView;

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapStatus getMapStatus() {
        return mapView.getMap().getMapStatus();
    }

    /**
     * 获取地图边界，以包含所有欲覆盖的物件(参数list中，每个点的经纬度)
     *
     * @param dotList 所有点对象列表
     * @return 包含这些点的地图边界
     */
    public LatLngBounds getMapViewMapBound(List<LatLng> dotList) {
        //整理数据
        ArrayList<Double> latList = new ArrayList<Double>();
        // An empty list reaches getMax with nothing to read and throws IndexOutOfBoundsException.
        ArrayList<Double> lngList = new ArrayList<Double>();
        for (LatLng dot : dotList) {
            latList.add(dot.latitude);
            lngList.add(dot.longitude);
        }

        double lat_max = getMax(latList);
        double lat_min = getMin(latList);
        double lng_max = getMax(lngList);
        double lng_min = getMin(lngList);

        //为了显示美观，留5%的空边
        LatLng swLatLng = new LatLng(lat_min - (lat_max - lat_min) * 0.05, lng_max + (lng_max - lng_min) * 0.05);
        // Each side gets 5% of the span as margin, e.g. latitudes 30 to 31 give 29.95 and 31.05;
        // the builder includes both corners, so the bounds cover the widened range whichever
        // corner holds the larger longitude.
        LatLng neLatLng = new LatLng(lat_max + (lat_max - lat_min) * 0.05, lng_min - 0.05 * (lng_max - lng_min));
        LatLngBounds bounds1 = new LatLngBounds.Builder().include(swLatLng).include(neLatLng).build();
        return bounds1;
    }


    //利用两点宽度计算缩放级别
    private int[] distanceArr = new int[]{20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000,
            25000, 50000, 100000, 200000, 500000, 1000000, 2000000,
            5000000, 10000000};
    /**
     * The entries pair by index with distanceArr, so a span just under distanceArr[i] maps to zoom
     * levelArr[i], from 20 at level 21 down to 10000000 at level 3; both arrays hold 19 values.
     */
    private int[] levelArr = new int[]{21, 20, 19, 18, 17, 16, 15, 14, 13, 12,
            11, 10, 9, 8, 7, 6, 5,
            4, 3};

    /**
     * 根据多个点的经纬度制定中心点和范围，并重新设置地图的显示范围
     *
     * @param poits 所有点对象列表
     */
    public void updateMapByZoom(List<LatLng> poits) {

        //整理数据
        ArrayList<Double> latList = new ArrayList<Double>();
        // Needs at least one point, since getMin and getMax read the first element.
        ArrayList<Double> lngList = new ArrayList<Double>();
        for (LatLng point : poits) {
            latList.add(point.latitude);
            lngList.add(point.longitude);
        }
        //获取边界
        double minLat = getMin(latList);
        double maxLat = getMax(latList);
        double minLng = getMin(lngList);
        double maxLng = getMax(lngList);

        // The centre is the midpoint of the bounding box, and p1 and p2 are its opposite corners,
        // so the distance is the box diagonal truncated to an int.
        double centerLat = (maxLat - minLat) / 2 + minLat;
        double centerLng = (maxLng - minLng) / 2 + minLng;
        LatLng centerPoint = new LatLng(centerLat, centerLng);

        LatLng p1 = new LatLng(minLat, maxLng);
        LatLng p2 = new LatLng(maxLat, minLng);

        int distance = (int) DistanceUtil.getDistance(p1, p2);

        //利用两点宽度计算缩放级别
        int index = getLevel(distance);
        // Steps one entry back toward a closer zoom, e.g. a distance of 300 makes getLevel return
        // 4 (the entry 500), this turns it into 3, and levelArr[3] gives zoom 18.
        if (index >= 1) {
            index = index - 1;
        }
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(centerPoint, levelArr[index]);
        mapView.getMap().setMapStatus(mapStatusUpdate);
    }

    /**
     * 利用两点宽度计算缩放级别
     * @param limitNum 两点间距离
     * @return distanceArr中大于该距离的最小值的下标，找不到时为0
     */
    private int getLevel(int limitNum) {
        // Because distanceArr is ascending, the first entry strictly greater than limitNum has the
        // smallest positive gap and wins; a distance equal to an entry skips that entry, e.g. 500
        // yields index 5 (the entry 1000).
        int res = 0;
        int interval = 10000000;
        for (int i = 0; i < distanceArr.length; i++) {
            if ((distanceArr[i] - limitNum) > 0 && (distanceArr[i] - limitNum) < interval) {
                interval = distanceArr[i] - limitNum;
                res = i;
            }
        }
        return res;
    }



    /**
     * 按给定的边界重新设置地图的显示范围
     *
     * @param bound 地图边界
     */
    public void updateMapBound(LatLngBounds bound) {


        // newLatLngBounds fits the whole bound into the view, replacing the current centre and
        // zoom without animation.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bound);
        MapStatus status = mapView.getMap().getMapStatus();
        mapView.getMap().setMapStatus(mapStatusUpdate);
    }


    /**
     * Seeds with the first element, so an empty list throws IndexOutOfBoundsException; the result
     * is boxed back into a Double.
     */
    public Double getMin(ArrayList<Double> dataArr) {
        double min = dataArr.get(0);
        for (Double elem : dataArr) {
            if (min >= elem) {
                min = elem;
            }
        }
        return min;
    }

    /**
     * The same scan as getMin with the comparison reversed; it also needs a non-empty list.
     */
    public Double getMax(ArrayList<Double> dataArr) {
        double max = dataArr.get(0);
        for (Double elem : dataArr) {
            if (max < elem) {
                max = elem;
            }
        }
        return max;
    }

}
