/*
 * Static helpers that draw bus-task data on the one map held by MapViewFactory and convert
 * coordinates between systems. Station and track points come in as BRMPoint values, go through
 * MCTOLL (the SDK converter reading BD09MC input), and become markers, a textured polyline, green
 * dots or a zoom-to-fit point set. Three static lists keep the overlays each draw call creates, so
 * the matching clear method can remove them before a redraw. These lists are shared by every
 * caller, and the map must already exist when any draw method runs. A separate pair of converters
 * uses the band tables below with the polynomial in converter instead of the SDK.
 */
package com.baidu.map.busrichman.framework.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMMarkInfoView;
import com.baidu.map.busrichman.basicwork.basicview.BRMMarkStationView;
import com.baidu.map.busrichman.basicwork.collectdata.page.MapNavigationPage;
import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    /**
     * Dots from drawUserStationLine and drawAddUserStationLine; null before the first draw and
     * after drawUserStationLine resets it, but an empty list after clearUserLine.
     */
    public static List<Overlay> userDots;
    /**
     * Markers created by drawUserStaionPoints; clearMarker removes them from the map and empties
     * the list.
     */
    public static List<Marker> userMarkers = new ArrayList<>();
    /**
     * Markers created by drawStaionPoints; clearOriginMarker removes them.
     */
    public static List<Marker> originerMarkers = new ArrayList<>();

    /**
     * Descending thresholds: convertMC2LL uses row i of MC2LL for the first i whose threshold is
     * at or below the absolute input value; the trailing 0.0 matches any non-negative value.
     */
    private static final Double MCBAND[] = {1.289059486E7, 8362377.87, 5591021.0, 3481989.83,
            1678043.12, 0.0};

    /**
     * Descending thresholds that pick the LL2MC row in convertLL2MC, in the same way as MCBAND.
     */
    private static final Double LLBAND[] = {75.0, 60.0, 45.0, 30.0, 15.0, 0.0};

    /**
     * Each row has ten entries as read by converter: entries 0 and 1 form a linear term, entries 2
     * to 8 are the coefficients of a sixth-degree polynomial, and entry 9 divides the input before
     * that polynomial is evaluated.
     */
    private static final Double MC2LL[][] = {
            {1.410526172116255e-8, 0.00000898305509648872, -1.9939833816331,
                    200.9824383106796, -187.2403703815547, 91.6087516669843,
                    -23.38765649603339, 2.57121317296198, -0.03801003308653, 1.73379812E7},
            {-7.435856389565537e-9, 0.000008983055097726239, -0.78625201886289,
                    96.32687599759846, -1.85204757529826, -59.36935905485877,
                    47.40033549296737, -16.50741931063887, 2.28786674699375, 1.026014486E7},
            {-3.030883460898826e-8, 0.00000898305509983578, 0.30071316287616,
                    59.74293618442277, 7.357984074871, -25.38371002664745,
                    13.45380521110908, -3.29883767235584, 0.32710905363475, 6856817.37},
            {-1.981981304930552e-8, 0.000008983055099779535, 0.03278182852591,
                    40.31678527705744, 0.65659298677277, -4.44255534477492,
                    0.85341911805263, 0.12923347998204, -0.04625736007561, 4482777.06},
            {3.09191371068437e-9, 0.000008983055096812155, 6.995724062e-5,
                    23.10934304144901, -0.00023663490511, -0.6321817810242,
                    -0.00663494467273, 0.03430082397953, -0.00466043876332, 2555164.4},
            {2.890871144776878e-9, 0.000008983055095805407, -3.068298e-8,
                    7.47137025468032, -0.00000353937994, -0.02145144861037,
                    -0.00001234426596, 0.00010322952773, -0.00000323890364, 826088.5}};

    /**
     * Same ten-entry row layout as MC2LL, selected through LLBAND.
     */
    private static final Double LL2MC[][] = {
            {-0.0015702102444, 111320.7020616939, 1704480524535203d,
                    -10338987376042340d, 26112667856603880d,
                    -35149669176653700d, 26595700718403920d,
                    -10725012454188240d, 1800819912950474d, 82.5},
            {0.0008277824516172526, 111320.7020463578, 647795574.6671607,
                    -4082003173.641316, 10774905663.51142,
                    -15171875531.51559, 12053065338.62167,
                    -5124939663.577472, 913311935.9512032, 67.5},
            {0.00337398766765, 111320.7020202162, 4481351.045890365,
                    -23393751.19931662, 79682215.47186455,
                    -115964993.2797253, 97236711.15602145,
                    -43661946.33752821, 8477230.501135234, 52.5},
            {0.00220636496208, 111320.7020209128, 51751.86112841131,
                    3796837.749470245, 992013.7397791013,
                    -1221952.21711287, 1340652.697009075,
                    -620943.6990984312, 144416.9293806241, 37.5},
            {-0.0003441963504368392, 111320.7020576856, 278.2353980772752,
                    2485758.690035394, 6070.750963243378,
                    54821.18345352118, 9540.606633304236,
                    -2710.55326746645, 1405.483844121726, 22.5},
            {-0.0003218135878613132, 111320.7020701615, 0.00369383431289,
                    823725.6402795718, 0.46104986909093,
                    2351.343141331292, 1.58060784298199,
                    8.77738589078284, 0.37238884252424, 7.45}};

    /**
     * Hands the point to the SDK CoordinateConverter marked as BD09MC input and returns its
     * result; null input returns null without touching the converter.
     */
    public static LatLng MCTOLL(LatLng latLng) {
        if (latLng==null) return null;
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.BD09MC);
        converter.coord(latLng);
        LatLng desLatLng = converter.convert();
        return desLatLng;
    }

    /**
     * 把GPS坐标转换成BD09坐标
     */
    public static LatLng LLTOMC(LatLng latLng) {
        // Null input returns null; otherwise the point is converted by the SDK from GPS input, and
        // both the input and the output are logged.
        if (latLng==null) return null;
        BRMLog.d("lll", latLng.latitude+":"+latLng.longitude+"");
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(latLng);
        LatLng desLatLng = converter.convert();

        BRMLog.d("lll", desLatLng.latitude+":"+desLatLng.longitude+"");
        return desLatLng;
    }



    /**
     * Draws one marker per valid station and replaces any markers from an earlier call. An empty
     * list draws nothing and keeps the old markers, because clearing only happens inside the
     * non-empty branch.
     */
    public static void drawStaionPoints(List<BRMTaskModel.BRMStation> stations, Context mContext, boolean isNeedName, BRMBasePage newCollectPage) {
        BaiduMap mBaiduMap = MapViewFactory.getInstance().getMapView().getMap();
        if (!stations.isEmpty()) {
            clearOriginMarker();
            MarkerOptions markerOption;
            List<LatLng> latLngs = new ArrayList<>();
            for (int i = 0; i < stations.size(); ++i) {
                BRMTaskModel.BRMStation station = stations.get(i);
                // Skipped stations still use up their index, so the start and end icons depend on
                // list position: if station 0 has no valid point, no start icon is drawn.
                if (!isVaildPoint(station.sPoint)) { continue; }
                LatLng latLng = MCTOLL(new LatLng(station.sPoint.latitude, station.sPoint.longitude));
                latLngs.add(latLng);
                BRMMarkStationView view = new BRMMarkStationView(mContext);
                if (i == 0) {
                    view.setUpUI(R.drawable.icon_start_walk, station.sName);
                    view.resetImageSize();
                } else if (i == stations.size()-1) {
                    view.setUpUI(R.drawable.icon_arrive_end, station.sName);
                    view.resetImageSize();
                } else {
                    view.setUpUI(R.drawable.iv_pre_stop, station.sName);
                }
                // Without names the label is blanked, so the bitmap shows only the icon.
                if(!isNeedName) {
                    view.setmTextView("");
                }
                view.setDrawingCacheEnabled(true);
                // Measuring with UNSPECIFIED lets the view take its natural size; layout and the
                // drawing cache then turn the offscreen view into the bitmap the marker uses.
                view.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                view.buildDrawingCache();
                BitmapDescriptor bdC = BitmapDescriptorFactory.fromBitmap(view.getDrawingCache());
                // add marker overlay
                Bundle bundle = new Bundle();
                // The click handler reads name and index from this bundle, not from loop
                // variables, so the handler knows which marker was tapped.
                bundle.putString("name", station.sName);
                bundle.putInt("stationNumber", i);

                // The start and end icons are centred on the point; intermediate stops use anchor
                // y 0, so the top edge of the icon sits on the point and the icon hangs below it.
                if (i == 0 || i == stations.size()-1) {
                    markerOption = new MarkerOptions().icon(bdC).position(latLng).anchor(0.5f, 0.5F);
                } else {
                    markerOption = new MarkerOptions().icon(bdC).position(latLng).anchor(0.5f, 0.0f);
                }
                Marker marker = (Marker) mBaiduMap.addOverlay(markerOption);
                marker.setExtraInfo(bundle);

                BaiduMap.OnMarkerClickListener onMarkerClickListener = new BaiduMap.OnMarkerClickListener() {
                    @Override
                    protected Object clone() throws CloneNotSupportedException {
                        return super.clone();
                    }

                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // The index stored in the bundle is compared with the list size captured
                        // from the outer call, so the start and end checks assume the list has not
                        // changed since drawing.
                        final int stationNo = marker.getExtraInfo().getInt("stationNumber");
                        if (stationNo == 0) {
                            StatService.onEvent(BRMApplication.getInstance(), "10302", "待领任务详情-起点点击", 1);
                        }
                        if (stationNo == stations.size() - 1) {
                            StatService.onEvent(BRMApplication.getInstance(), "10304", "待领任务详情-终点点击", 1);
                        }
                        String name = marker.getExtraInfo().getString("name");
                        BRMMarkInfoView view = new BRMMarkInfoView(mContext);
                        view.setText(name);
                        view.setDrawingCacheEnabled(true);
                        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        view.buildDrawingCache();
                        BitmapDescriptor bdC = BitmapDescriptorFactory.fromBitmap(view.getDrawingCache());
                        // Moves the window 60dp to the right in screen space and maps that back to
                        // a coordinate, so it appears beside the marker with the same gap at any
                        // zoom.
                        LatLng markPoint = marker.getPosition();
                        android.graphics.Point point = mBaiduMap.getProjection().toScreenLocation(markPoint);
                        point.x += ScreenUtils.dip2px(60, mContext);
                        LatLng ll = mBaiduMap.getProjection().fromScreenLocation(point);
                        InfoWindow infoWindow = new InfoWindow(bdC, ll, 0, new InfoWindow.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick() {
                                // The window is hidden on every tap, whichever station it belongs
                                // to.
                                mBaiduMap.hideInfoWindow();

                                if (stationNo == 0) {
                                    StatService.onEvent(BRMApplication.getInstance(), "10303", "待领任务详情-起点导航点击", 1);
                                }
                                if (stationNo == stations.size() - 1) {
                                    StatService.onEvent(BRMApplication.getInstance(), "10305", "待领任务详情-终点导航点击", 1);
                                }
                                // Navigation starts only from the start or end station and
                                // leads to the station's marker.
                                if (stationNo == 0 || stationNo == stations.size() - 1) {
                                    // Navigation needs a current fix; with none, the user gets a
                                    // toast and no page opens.
                                    BDLocation curLocation = BRMLocationManager.getInstance().getBd09Location();
                                    if (curLocation == null) {
                                        BRMToast.showToast(mContext, "定位中，请稍后重试");
                                        return;
                                    }
                                    MapNavigationPage desPage = new MapNavigationPage();
                                    Bundle args = new Bundle();
                                    // The BD09 location's latitude and longitude are passed
                                    // through MCTOLL before use as the origin, while the
                                    // destination is the marker's map position as it stands.
                                    args.putParcelable("fromLatLng", MCTOLL(new LatLng(curLocation.getLatitude(), curLocation.getLongitude())));
                                    args.putParcelable("toLatLng", markPoint);
                                    args.putString("desName", name);
                                    desPage.setArguments(args);
                                    ((BRMBasePage) newCollectPage.getParentFragment()).start(desPage);
                                }
                            }
                        });
                        mBaiduMap.showInfoWindow(infoWindow);
                        return false;
                    }
                };
                // Each iteration registers a handler built from the same captured values.
                mBaiduMap.setOnMarkerClickListener(onMarkerClickListener);
                originerMarkers.add(marker);
                // The descriptor is recycled once the marker has been added with it.
                bdC.recycle();
            }
        }
    }

    public static void reDrawMap() {
    }

    /**
     * Collects every valid point from the four lists, converts each with MCTOLL, and lets the map
     * view fit them. The first three lists must be non-null; only userPoints may be null. When no
     * point is valid, the view stays as it is.
     */
    public static void updateMapByZoom(List<BRMTaskModel.BRMStation> stations, List<BRMTaskModel.BRMStation> routeStations, List<BRMPoint> originLines,List<BRMPoint> userPoints) {
        List<LatLng> latLngs = new ArrayList<>();
        if(stations.size() > 0) {
            for (BRMTaskModel.BRMStation station : stations) {
                if (isVaildPoint(station.sPoint)) {
                    LatLng latLng = MCTOLL(new LatLng(station.sPoint.latitude, station.sPoint.longitude));
                    latLngs.add(latLng);
                }
            }
        }
        if(routeStations.size() > 0) {
            for (BRMTaskModel.BRMStation station : routeStations) {
                if (isVaildPoint(station.sPoint)) {
                    LatLng latLng = MCTOLL(new LatLng(station.sPoint.latitude, station.sPoint.longitude));
                    latLngs.add(latLng);
                }
            }
        }
        if(originLines.size() > 0) {
            for (BRMPoint point : originLines) {
                if (isVaildPoint(point)) {
                    LatLng latLng = MCTOLL(new LatLng(point.latitude, point.longitude));
                    latLngs.add(latLng);
                }
            }
        }
        if(userPoints!=null&&userPoints.size() > 0) {
            for (BRMPoint point : userPoints) {
                if (isVaildPoint(point)) {
                    LatLng latLng = MCTOLL(new LatLng(point.latitude, point.longitude));
                    latLngs.add(latLng);
                }
            }
        }
        if(latLngs.size() > 0) {
            MapViewFactory.getInstance().updateMapByZoom(latLngs);
        }
    }



    /**
     * Removes the dots from the map but keeps the list object, so a later drawAddUserStationLine
     * appends to it instead of creating a new one.
     */
    public static void clearUserLine() {
        if (userDots != null) {
            removeDots(userDots);
            userDots.clear();
        }
    }

    public static void removeDots(List<Overlay> oLs) {
        // Any exception during removal is swallowed; in that case the list may stay uncleared and
        // some overlays may stay on the map.
        try {
            for (Overlay overlay : oLs) {
                overlay.remove();
            }
            oLs.clear();
        } catch (Exception e) {

        }
    }

    /**
     * Draws only stations marked as collected and numbers them in drawing order. Earlier user
     * markers are cleared first, even when the list is empty. Each collected station needs a
     * non-null sPoint, since no validity check is made.
     */
    public static void drawUserStaionPoints(List<BRMTaskModel.BRMStation> stations, Context mContext) {
        BaiduMap mBaiduMap = MapViewFactory.getInstance().getMapView().getMap();
        clearMarker();
        if (!stations.isEmpty()) {
            MarkerOptions markerOption;
            List<LatLng> latLngs = new ArrayList<>();
            // The counter grows only for drawn stations: for [collected A, not collected B,
            // collected C] the labels are "1.A" and "2.C".
            int tt = 1;
            for (BRMTaskModel.BRMStation station : stations) {
                if(!station.isHasCollect) continue;
                LatLng latLng = MCTOLL(new LatLng(station.sPoint.latitude, station.sPoint.longitude));
                latLngs.add(latLng);
                BRMMarkStationView view = new BRMMarkStationView(mContext);
                // deleteStatus 0 gets the collected icon; any other value gets the deleted icon
                // and a suffix on the label.
                if (station.deleteStatus == 0) {
                    view.setUpUI(R.drawable.iv_has_collect, tt+"."+station.sName);
                } else {
                    view.setUpUI(R.drawable.iv_del_stop, tt+"."+station.sName+"(删)");
                }
                tt++;
                view.setDrawingCacheEnabled(true);
                view.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                view.buildDrawingCache();
                BitmapDescriptor bdC = BitmapDescriptorFactory.fromBitmap(view.getDrawingCache());

                Bundle bundle = new Bundle();
                bundle.putString("name", station.sName);

                if (tt == 0 || tt == stations.size()-1) {
                    markerOption = new MarkerOptions().icon(bdC).position(latLng).anchor(0.5f, 0.5F);
                } else {
                    markerOption = new MarkerOptions().icon(bdC).position(latLng).anchor(0.5f, 0.0f);
                }
                Marker marker = (Marker) mBaiduMap.addOverlay(markerOption);
                // Only a non-null marker gets the bundle and is tracked for clearMarker.
                if (marker != null) {
                    marker.setExtraInfo(bundle);
                }
                mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    protected Object clone() throws CloneNotSupportedException {
                        return super.clone();
                    }

                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // Same offset info window as in drawStaionPoints, but tapping it only
                        // hides it.
                        String name = marker.getExtraInfo().getString("name");
                        BRMMarkInfoView view = new BRMMarkInfoView(mContext);
                        view.setText(name);
                        view.setDrawingCacheEnabled(true);
                        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        view.buildDrawingCache();
                        BitmapDescriptor bdC = BitmapDescriptorFactory.fromBitmap(view.getDrawingCache());
                        LatLng markPoint = marker.getPosition();
                        android.graphics.Point point = mBaiduMap.getProjection().toScreenLocation(markPoint);
                        point.x += ScreenUtils.dip2px(60, mContext);
                        LatLng ll = mBaiduMap.getProjection().fromScreenLocation(point);
                        InfoWindow infoWindow = new InfoWindow(bdC, ll, 0, new InfoWindow.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick() {
                                mBaiduMap.hideInfoWindow();
                            }
                        });
                        mBaiduMap.showInfoWindow(infoWindow);
                        return false;
                    }
                });
                if (marker != null) {
                    userMarkers.add(marker);
                }
                bdC.recycle();
            }

        }
    }
    /**
     * @param lines 画上去的点集
     */
    public static void drawStationLine(List<BRMPoint> lines, int color, int width) {
        // Draws one textured polyline through the thinned points. The overlay is not stored in any
        // list, so no clear method here removes it.
        BaiduMap mBaidmap = MapViewFactory.getInstance().getMapView().getMap();
        if (!lines.isEmpty()) {
            // A polyline needs at least two points; fewer input points, or fewer left after
            // thinning, draw nothing.
            if (lines.size() < 2) return;
            List<LatLng> latLngs = new ArrayList<>();
            // ChouxiUtil receives the raw points, and after execute its getData supplies the
            // LatLng list that is drawn.
            ChouxiUtil chouxiUtil = new ChouxiUtil();
            chouxiUtil.setData(lines);
            chouxiUtil.execute();
            List<LatLng> latLngList = chouxiUtil.getData();
            if(latLngList.size() < 2) return;
            for (LatLng latLng : latLngList) {
                latLngs.add(latLng);
            }
            OverlayOptions ooPolyline = new PolylineOptions().width(width)
                    .color(color).points(latLngs).customTexture(BitmapDescriptorFactory.fromAsset("icon_road_blue_station_arrow.png"));
            mBaidmap.addOverlay(ooPolyline);
        }
    }

    /**
     * Replaces all user dots with one green dot per point from ChouxiUtil's getData. The old dots
     * are removed before the emptiness check, so an empty or single-point list still clears the
     * map. The color and width arguments do not affect the dots.
     */
    public static void drawUserStationLine(List<BRMPoint> lines, int color, int width) {


        if (userDots != null) {
            removeDots(userDots);
            userDots = null;
        }


        Log.d("onStatusChanged:", "drawUserStationLine");
        BaiduMap mBaidmap = MapViewFactory.getInstance().getMapView().getMap();
        if (!lines.isEmpty()) {

            if (lines.size() < 2) return;
            List<LatLng> latLngs = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();

            ChouxiUtil chouxiUtil = new ChouxiUtil();
            chouxiUtil.setData(lines);
            List<LatLng> latLngList = chouxiUtil.getData();
            if(latLngList.size() < 2) return;

            List<OverlayOptions> ooPolylineList = new ArrayList<>();

            for (LatLng latLng : latLngList) {
                latLngs.add(latLng);
                colors.add(color);
                DotOptions ols = new DotOptions().center(latLng).color(Color.parseColor("#1CD42E"));
                ooPolylineList.add(ols);
            }
            // The list returned by the SDK becomes userDots, so drawAddUserStationLine and
            // clearUserLine later work on it.
            userDots = mBaidmap.addOverlays(ooPolylineList);

            Log.d("onStatusChanged:", "drawUserStationLine -- end");
        }
    }

    /**
     * Appends one green dot for a new track point; a null point is ignored. The point is converted
     * with MCTOLL before drawing.
     */
    public static void drawAddUserStationLine(BRMPoint point) {
        if(point!=null){
            BaiduMap mBaidmap = MapViewFactory.getInstance().getMapView().getMap();
            LatLng latLng = MCTOLL(new LatLng(point.latitude, point.longitude));
            // The first dot creates the list through addOverlays; later dots are added to the
            // existing list, which therefore must accept additions.
            if (userDots == null) {
                List<OverlayOptions> ooPolylineList = new ArrayList<>();
                DotOptions ols = new DotOptions().center(latLng).color(Color.parseColor("#1CD42E"));
                ooPolylineList.add(ols);
                userDots =  mBaidmap.addOverlays(ooPolylineList);
            } else {
                DotOptions ols = new DotOptions().center(latLng).color(Color.parseColor("#1CD42E"));
                userDots.add(mBaidmap.addOverlay(ols));
            }
        }
    }

    /**
     * Removes every tracked user marker from the map and empties the list.
     */
    public static void clearMarker() {
        for (Marker marker : userMarkers) {
            marker.remove();
        }
        userMarkers.clear();
    }

    /**
     * Removes every tracked station marker from the map and empties the list.
     */
    public static void clearOriginMarker() {
        for (Marker marker : originerMarkers) {
            marker.remove();
        }
        originerMarkers.clear();
    }



    public static boolean isVaildPoint(BRMPoint pPoint) {
        if (pPoint == null) {
            return false;
        }
        // A zero in either coordinate counts as invalid: (0, 116.4) returns false, and so does
        // (39.9, 0).
        if (!(pPoint.longitude != 0 && pPoint.latitude != 0)) {
            return false;
        }
        return true;
    }


    /**
     * Converts with the MC2LL table. The variable named lat holds the longitude field and lng
     * holds the latitude field. The result takes its latitude from the polynomial term and its
     * longitude from the linear term.
     */
    public static LatLng convertMC2LL(LatLng latLng) {
        Double lat = latLng.longitude;
        Double lng = latLng.latitude;

        // Both values are made non-negative here, so the sign restoration in converter never flips
        // them and the result is non-negative.
        lat = Math.abs(lat);
        lng = Math.abs(lng);

        Double[] cE = null;
        // With the absolute value, the trailing 0.0 band catches anything not matched earlier, so
        // a row is found for any non-NaN input.
        for (int i = 0; i < MCBAND.length; i++) {
            if (lng >= MCBAND[i]) {
                cE = MC2LL[i];
                break;
            }
        }

        // The converter's x and y keys are renamed to lng and lat before the LatLng is built.
        Map<String, Double> obj = converter(lat, lng, cE);
        obj.put("lng", obj.get("x"));
        obj.remove("x");
        obj.put("lat", obj.get("y"));
        obj.remove("y");
        return new LatLng(obj.get("lat"), obj.get("lng"));
    }


    public static LatLng convertLL2MC(LatLng latLng) {// 百度地图 经纬度 -> 墨卡托
        Double lat = latLng.longitude;
        Double lng = latLng.latitude;

        // The longitude is wrapped into [-180, 180] and the latitude clamped to [-74, 74], which
        // keeps the band lookup within the tables.
        lat = getLoop(lat, -180, 180);
        lng = getRange(lng, -74, 74);
        Double[] cE = null;
        // Non-negative latitudes take the first band at or below them: 40 is below 45 and not
        // below 30, so row 3 is used.
        for (int i = 0; i < LLBAND.length; i++) {
            if (lng >= LLBAND[i]) {
                cE = LL2MC[i];
                break;
            }
        }

        // A negative latitude matches no band in the first pass, so this second pass is the one
        // that picks its row.
        if (cE == null) {
            for (int i = LLBAND.length - 1; i >= 0; i--) {
                if (lng <= -LLBAND[i]) {
                    cE = LL2MC[i];
                    break;
                }
            }
        }
        if (cE != null) {
            Map<String, Double> obj = converter(lat, lng, cE);
            // y comes from the polynomial on the latitude and becomes the result's latitude; x
            // comes from the linear term on the longitude.
            return new LatLng(obj.get("y"), obj.get("x"));
        }
        // If neither pass picks a row, which happens for a NaN latitude, (0, 0) is returned.
        return new LatLng(0, 0);
    }

    private static Map<String, Double> converter(Double lat, Double lng, Double[] cE) {
        // x is linear in the absolute first argument: cE[0] + cE[1] * |lat|.
        Double xTemp = cE[0] + cE[1] * Math.abs(lat);
        // The second argument is divided by cE[9] and then used as the variable of the polynomial
        // cE[2] + cE[3]·c + … + cE[8]·c⁶.
        Double cC = Math.abs(lng) / cE[9];
        Double yTemp = cE[2] + cE[3] * cC + cE[4] * cC * cC + cE[5] * cC * cC * cC +
                cE[6] * cC * cC * cC * cC + cE[7] * cC * cC * cC * cC * cC + cE[8] * cC *
                cC * cC * cC * cC * cC;

        // Both results take the sign of their inputs, because the formulas above use absolute
        // values.
        xTemp *= (lat < 0 ? -1 : 1);
        yTemp *= (lng < 0 ? -1 : 1);

        Map<String, Double> obj = new HashMap<String, Double>();
        obj.put("x", xTemp);
        obj.put("y", yTemp);
        return obj;
    }

    /**
     * Shifts the value by the span b - a until it lies in [a, b]: with -180 and 180, 190 becomes
     * -170 and -200 becomes 160. Exactly 180 stays as it is.
     */
    private static Double getLoop(Double lng, Integer a, Integer b) {
        while (lng > b) {
            lng -= b - a;
        }
        while (lng < a) {
            lng += b - a;
        }
        return lng;
    }

    /**
     * Clamps the value to [a, b], and a null bound is skipped: with -74 and 74, 80 becomes 74.
     */
    private static Double getRange(Double v, Integer a, Integer b) {
        if (a != null) {
            v = Math.max(v, a);
        }
        if (b != null) {
            v = Math.min(v, b);
        }
        return v;
    }
}
