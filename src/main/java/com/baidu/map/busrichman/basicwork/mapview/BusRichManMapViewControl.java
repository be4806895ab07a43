/*
 * Wraps a Baidu map view, either a MapView or a TextureMapView, together with its BaiduMap to move
 * the camera and switch gestures on or off. Each constructor fills only its own view field, so
 * setCompassEnable needs the MapView constructor and setCompassEnable2 needs the TextureMapView
 * one, because each sets the logo position on that view. The setMapToDefaultView variants animate
 * the map to a point at a fixed zoom. All of them except setMapToDefaultView3 first pass the
 * coordinates through MapUtil.MCTOLL.
 */
package com.baidu.map.busrichman.basicwork.mapview;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;

/**
 * 地图控制辅助类
 * 用来管理地图控制的行为
 */
public class BusRichManMapViewControl {
    /**
     * The map controller taken from whichever view the constructor received; all camera moves and
     * UI settings go through it.
     */
    private BaiduMap baiduMap;
    private UiSettings mUiSettings;
    private MapView mapView;
    private TextureMapView mapView2;

    public BusRichManMapViewControl(MapView mMapView) {
        this.mapView = mMapView;
        this.baiduMap = mapView.getMap();
        mUiSettings = baiduMap.getUiSettings();
    }

    public BusRichManMapViewControl(TextureMapView mMapView) {
        this.mapView2 = mMapView;
        this.baiduMap = mapView2.getMap();
        mUiSettings = baiduMap.getUiSettings();
    }

    /**
     * The location's latitude and longitude pass through MapUtil.MCTOLL before becoming the
     * target, which is animated to at zoom 50.
     */
    public void setMapToDefaultView(BDLocation location) {
        LatLng mark;
        mark = new LatLng(location.getLatitude(), location
                .getLongitude());
        //转换
        LatLng kk = MapUtil.MCTOLL(mark);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(50);
        builder.target(kk);
        baiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(builder.build()));
    }

    /**
     * x is used as latitude and y as longitude; the converted point is logged, and the camera
     * animates there at zoom 18, while setMapToDefaultView2 does the same at zoom 20.
     */
    public void setMapToDefaultView(double x, double y) {
        LatLng latLng = MapUtil.MCTOLL(new LatLng(x, y));
        Log.d("setMapToDefaultView", latLng.latitude + " ," + latLng.longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(18);
        builder.target(latLng);
        baiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(builder.build()));
    }

    public void setMapToDefaultView2(double x, double y) {
        LatLng latLng = MapUtil.MCTOLL(new LatLng(x, y));
        Log.d("setMapToDefaultView", latLng.latitude + " ," + latLng.longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(20);
        builder.target(latLng);
        baiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(builder.build()));
    }

    /**
     * Unlike the other variants, no conversion runs here, so x and y must already be the latitude
     * and longitude the map expects.
     */
    public void setMapToDefaultView3(double x, double y) {
        LatLng latLng = new LatLng(x, y);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(20);
        builder.target(latLng);
        baiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(builder.build()));
    }

    // 默认地图UI设置
    public void setCompassEnable(boolean is) {
        // Reads mapView, which only the MapView constructor sets; the TextureMapView counterpart
        // is setCompassEnable2.
        if (mUiSettings != null) {
            mapView.setLogoPosition(LogoPosition.logoPostionleftBottom);
            mUiSettings.setZoomGesturesEnabled(is);//设置是否允许手动缩放
            mUiSettings.setScrollGesturesEnabled(is); //设置是否允许手动移动地图
            mUiSettings.setRotateGesturesEnabled(is); //设置是否允许旋转地图
            mUiSettings.setRotateGesturesEnabled(is);
            // One flag turns the zoom, scroll and rotate gestures and the compass on or off
            // together.
            mUiSettings.setCompassEnabled(is); //是否允许指南针
        }
    }

    // 默认地图UI设置
    public void setCompassEnable2(boolean is) {
        if (mUiSettings != null) {
            mapView2.setLogoPosition(LogoPosition.logoPostionleftBottom);
            mUiSettings.setZoomGesturesEnabled(is);//设置是否允许手动缩放
            mUiSettings.setScrollGesturesEnabled(is); //设置是否允许手动移动地图
            mUiSettings.setRotateGesturesEnabled(is); //设置是否允许旋转地图
            mUiSettings.setRotateGesturesEnabled(is);
            mUiSettings.setCompassEnabled(is); //是否允许指南针
        }
    }
}
