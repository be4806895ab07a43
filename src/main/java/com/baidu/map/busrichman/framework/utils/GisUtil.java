/*
 * Static helpers for geometry on Baidu map coordinates: bearings and the angle between them, the
 * nearest point on a polyline, tests and scaling for rectangular LatLngBounds, and conversions
 * between Android Location, BDLocation and LatLng. The nearest-point path runs
 * getMinDistanceToLine → getNearestPointFromLine, which calls getDipPoint and then isPointOnLine
 * for each segment. The two bearingTo overloads share two static Location objects, and both are
 * locked through the first one. The bounds helpers and the projection step treat latitude and
 * longitude degrees as flat x/y values.
 */
package com.baidu.map.busrichman.framework.utils;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;
import java.util.Locale;

/**
 * GisUtil.java
 * 地图区域比较，点于线距离等地图运算方法总和
 */
public class GisUtil {

    /**
     * Scratch objects reused by every bearingTo call; they are only written inside the
     * synchronized block on BEARING_TO_ORIG_LOCATION, so one thread cannot overwrite another's
     * coordinates mid-computation.
     */
    private static final Location BEARING_TO_ORIG_LOCATION = new Location((String) null);
    private static final Location BEARING_TO_DEST_LOCATION = new Location((String) null);

    private static double metersToPixels(float meters, double latitude, Projection projection) {
        // Equator pixels are divided by cos(latitude) so the pixel span grows toward the poles; at
        // latitude 60 the cosine is 0.5 and the result doubles. The value is narrowed to float,
        // then widened back to double.
        return (float) (projection.metersToEquatorPixels(meters) / Math.cos(Math.toRadians(latitude)));
    }

    public static LatLngBounds centerMetersToBound(final LatLng center, int radius) {

        // 半径
        int distance = CoordUtil.getMCDistanceByOneLatLngAndRadius(center, radius);

        // GeoPoint is used only as a holder here: its E6 fields carry Mercator coordinates from
        // ll2mc, not degrees×1e6, and are converted back with mc2ll.
        GeoPoint centerMc = CoordUtil.ll2mc(center);
        GeoPoint centerMcNE = new GeoPoint(centerMc.getLatitudeE6() + distance,
                centerMc.getLongitudeE6() + distance);
        GeoPoint centerMcSW = new GeoPoint(centerMc.getLatitudeE6() - distance,
                centerMc.getLongitudeE6() - distance);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Including the two opposite corners is enough for the builder to span the whole square.
        builder.include(CoordUtil.mc2ll(centerMcNE)).include(CoordUtil.mc2ll(centerMcSW));
        return builder.build();
    }

    private static float normalizeBearing(final float bearing){
        float bearingPu = bearing;
        // Maps any bearing into (0, 360]; values already in that range pass through. Traces: -90 →
        // -90 - 0 + 360 = 270; 0 → 360; 725 → 725 - 720 + 360 = 365, and the loop then brings it
        // to 5.
        if (!(bearing > 0 && bearing <= 360)) {
            bearingPu = bearingPu - (int) bearingPu / 360 * 360 + 360;
            while (bearingPu > 360) {
                bearingPu -= 360;
            }
        }
        return bearingPu;
    }

    /*
     *  业务说明： 方向
     */
    public static float bearingTo(final double latitudeOrig, final double longitudeOrig,
                                  final double latitudeDest, final double longitudeDest) {
        // Identical points return 0 at once; the normalization below would never return 0, since
        // it maps 0 to 360.
        if (latitudeOrig == latitudeDest && longitudeOrig == longitudeDest) {
            return 0f;
        }

        // Android's Location.bearingTo gives degrees east of true north in roughly -180..180, so
        // normalizing maps, for example, -45 to 315.
        synchronized (BEARING_TO_ORIG_LOCATION) {
            BEARING_TO_ORIG_LOCATION.setLatitude(latitudeOrig);
            BEARING_TO_ORIG_LOCATION.setLongitude(longitudeOrig);

            BEARING_TO_DEST_LOCATION.setLatitude(latitudeDest);
            BEARING_TO_DEST_LOCATION.setLongitude(longitudeDest);

            return normalizeBearing(BEARING_TO_ORIG_LOCATION.bearingTo(BEARING_TO_DEST_LOCATION));
        }
    }

    public static float bearingTo(final LatLng orig, final LatLng dest) {
        // Both arguments are dereferenced, so a null LatLng throws NullPointerException.
        return bearingTo(orig.latitude, orig.longitude, dest.latitude, dest.longitude);
    }

    /**
     * 获取两个角度（方向）值之间的夹角
     * @param firstBearing
     * @param lastBearing
     * @return
     */
    public static float getAngleBetweenBearing(final float firstBearing, final float lastBearing) {

        float angleDiff = 0;

        // Both inputs are normalized first, so the difference lies in [0, 360), and the reflex
        // side is folded to keep the result within [0, 180]. Example: 350 and 10 give 340,
        // returned as 360 - 340 = 20.
        float deff = Math.abs(normalizeBearing(firstBearing) - normalizeBearing(lastBearing));
        if (deff <= 180) {
            angleDiff = deff;
        } else {
            angleDiff = 360 - deff;
        }
        return angleDiff;
    }

    /**
     * 获取离线路点距离最小的一点
     * @param path 路线选择线
     * @param currentLocation 当前位置
     * @return
     */
    public static LatLng getNearestPointFromLine(final List<LatLng> path, final LatLng currentLocation) {
        // The path must be non-empty, because get(0) throws on an empty list. A one-point path
        // skips the loop and returns that point. The first vertex is the starting best candidate.
        LatLng nearestPoint = path.get(0);

        // 获取起始点距离
        double minDistance = DistanceUtil.getDistance(nearestPoint, currentLocation);

        // Each consecutive pair forms one segment, so n points give n - 1 segments.
        for (int i = 0; i < path.size() - 1; i++) {

            // 起点
            final LatLng originPoint = path.get(i);

            // 终点
            final LatLng destionationPoint = path.get(i + 1);

            // 求垂点
            final LatLng dipPoint = getDipPoint(originPoint, destionationPoint, currentLocation);

            final LatLng dPoint;

            // When the foot of the perpendicular falls outside the segment, the closer endpoint is
            // used instead. On equal distances the strict < picks the destination point.
            if (!isPointOnLine(originPoint, destionationPoint, dipPoint)) {
                // 如果该垂点不在当前线段上，则选用线段始末点中离最近的点
                if (DistanceUtil.getDistance(currentLocation, originPoint)
                        < DistanceUtil.getDistance(currentLocation, destionationPoint)) {
                    dPoint = originPoint;
                } else {
                    dPoint = destionationPoint;
                }
            } else {
                // 该垂直点在当前线段上
                dPoint = dipPoint;
            }

            double distance = DistanceUtil.getDistance(currentLocation, dPoint);

            // 每一段线段均获取最小值
            if (distance < minDistance) {
                nearestPoint = dPoint;
                minDistance = distance;
            }
        }

        return nearestPoint;

    }

    /**
     * 获取离线路点距离
     * @param pnt 当前位置
     * @param polyLines 路线选择线
     * @return
     */
    public static double getMinDistanceToLine(final LatLng pnt, final List<LatLng> polyLines) {
        // Distance in meters from pnt to the closest point found on the polyline; an empty list
        // fails inside getNearestPointFromLine.
        return DistanceUtil.getDistance(pnt, getNearestPointFromLine(polyLines, pnt));
    }

    /**
     * 判断点到垂点是否在线段上
     * @param originPoint
     * @param destionationPoint
     * @param dipPoint
     * @return
     */
    private static boolean isPointOnLine(final LatLng originPoint, final LatLng destionationPoint, final LatLng dipPoint) {
        // The foot is collinear with the segment by construction, so it lies between the endpoints
        // exactly when neither endpoint distance exceeds the segment length. The distances are
        // geodesic meters while the foot was found in flat degrees, so the test is approximate
        // near the ends.
        double distance = DistanceUtil.getDistance(originPoint, destionationPoint);
        double dToOrigPnt = DistanceUtil.getDistance(originPoint, dipPoint);
        double dToDistPnt = DistanceUtil.getDistance(destionationPoint, dipPoint);
        return dToDistPnt <= distance && dToOrigPnt <= distance;
    }

    /**
     * 求P点到直线L（M，N）垂点
     * @param originPoint
     * @param destionationPoint
     * @param p
     * @return
     */
    private static LatLng getDipPoint(final LatLng originPoint, final LatLng destionationPoint, final LatLng p) {

        // A zero-length segment would make the ratio's denominator 0, so the origin is returned as
        // the foot.
        if (originPoint.latitude == destionationPoint.latitude
                && originPoint.longitude == destionationPoint.longitude) {
            return originPoint;
        }

        // 线段方向向量
        double spanLng = destionationPoint.longitude - originPoint.longitude;
        double spanLat = destionationPoint.latitude - originPoint.latitude;

        // P点在直线上的投影比例
        double ratio = ((p.longitude - originPoint.longitude) * spanLng
                + (p.latitude - originPoint.latitude) * spanLat)
                / (spanLng * spanLng + spanLat * spanLat);

        // ratio is the scalar projection of P onto the segment direction: 0 gives the origin and 1
        // gives the destination. Example: origin (lat 0, lng 0), destination (lat 0, lng 2), P
        // (lat 1, lng 1) give ratio (1·2 + 1·0)/4 = 0.5, so the foot is (lat 0, lng 1). Values
        // outside [0, 1] lie beyond the ends.
        double x = originPoint.longitude + spanLng * ratio;
        double y = originPoint.latitude + spanLat * ratio;
        // LatLng takes latitude first, so y precedes x.
        return new LatLng(y, x);
    }


    /**
     * 坐标区域是否有交集(矩形)
     * @param aBound
     * @param bBound
     * @return
     */
    public static boolean isBoundsIntersect(LatLngBounds aBound, LatLngBounds bBound) {
        LatLng aNE = aBound.northeast;
        LatLng aSW = aBound.southwest;
        LatLng bNE = bBound.northeast;
        LatLng bSW = bBound.southwest;

        // Rectangles intersect when their latitude intervals and longitude intervals both overlap.
        // The comparisons are >=, so bounds that only share an edge or corner count as
        // intersecting.
        return (Math.min(aNE.latitude, bNE.latitude) >= Math.max(aSW.latitude, bSW.latitude))
                && (Math.min(aNE.longitude, bNE.longitude) >= Math.max(aSW.longitude, bSW.longitude));

    }

    /**
     * a区域是否在b区域（坐标区域的一种：矩形）内
     * @param aBound
     * @param bBound
     * @return
     */
    public static boolean isBoundInBound(LatLngBounds aBound, LatLngBounds bBound) {
        LatLng aSW = aBound.southwest;
        LatLng aNE = aBound.northeast;
        LatLng bSW = bBound.southwest;
        LatLng bNE = bBound.northeast;

        // Containment is inclusive on every side, so equal bounds are each inside the other.
        return (((aSW.latitude >= bSW.latitude) && (aSW.longitude >= bSW.longitude))
                && ((aNE.latitude <= bNE.latitude) && (aNE.longitude <= bNE.longitude)));
    }

    /**
     * 判断点P是否在区域内
     * @param pnt
     * @param boundPnts
     * @return
     */
    public static boolean isPointInBounds(LatLng pnt, LatLngBounds boundPnts) {

        LatLng ne = boundPnts.northeast;
        LatLng sw = boundPnts.southwest;

        double lat = pnt.latitude;
        double lng = pnt.longitude;

        // Edges count as inside; a point exactly on the north-east corner returns true.
        return (lat >= sw.latitude && lat <= ne.latitude)
                && (lng >= sw.longitude && lng <= ne.longitude);
    }

    /**
     * 缩放区域
     * @param bounds
     * @param scalRate
     * @return
     */
    public static LatLngBounds scaleBound(LatLngBounds bounds, double scalRate) {

        LatLng center = bounds.getCenter();

        LatLng b_ne = bounds.northeast;

        // Half-spans are measured from the center to the north-east corner, scaled, then mirrored
        // to both sides. Example: center latitude 30, NE latitude 31, rate 0.5 gives latitudes
        // 29.5..30.5.
        double span_la = b_ne.latitude - center.latitude;
        double span_ln = b_ne.longitude - center.longitude;

        span_la *= scalRate;
        span_ln *= scalRate;

        LatLng sw = new LatLng(center.latitude - span_la, center.longitude - span_ln);
        LatLng ne = new LatLng(center.latitude + span_la, center.longitude + span_ln);

        return new LatLngBounds.Builder().include(sw).include(ne).build();

    }

    /**
     * 区域覆盖面积(矩形)
     * @param aBound
     * @param bBound
     * @return
     */
    public static double calculateBoundsOverlapArea(LatLngBounds aBound, LatLngBounds bBound) {

        // Disjoint bounds give 0; bounds that only touch also give 0, because one overlap span is
        // then 0.
        if (!isBoundsIntersect(aBound, bBound)) {
            return 0;
        }

        double inner_LA = Math.min(aBound.northeast.latitude, bBound.northeast.latitude)
                - Math.max(aBound.southwest.latitude, bBound.southwest.latitude);
        double inner_LN = Math.min(aBound.northeast.longitude, bBound.northeast.longitude)
                - Math.max(aBound.southwest.longitude, bBound.southwest.longitude);

        // The product is in square degrees, not square meters, so it suits comparing overlaps
        // rather than measuring real area.
        return inner_LA * inner_LN;
    }


    /**
     * Android坐标转化为地图坐标
     * @param location
     * @return
     */
    public static LatLng locationToLatLng(Location location) {
        // A null Location yields null rather than throwing.
        LatLng latLng = null;
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }

    /**
     * Android坐标转化为百度坐标
     * @param location
     * @return
     */
    public static BDLocation locationToBdLocation(Location location) {
        BDLocation loc = null;
        if (location != null) {
            // Accuracy maps to the radius and bearing maps to direction; fields not set here keep
            // BDLocation's defaults.
            loc = new BDLocation();
            loc.setLatitude(location.getLatitude());
            loc.setLongitude(location.getLongitude());
            loc.setRadius(location.getAccuracy());
            loc.setDirection(location.getBearing());
            loc.setSpeed(location.getSpeed());
        }
        return loc;
    }

    /**
     * 百度坐标转化为Android坐标
     * @param bdLocation
     * @return
     */
    public static Location bdLocationToLocation(BDLocation bdLocation) {
        Location loc = null;
        if (bdLocation != null) {
            // A null provider name is passed because the object is built only from BDLocation
            // values.
            loc = new Location((String) null);
            loc.setLatitude(bdLocation.getLatitude());
            loc.setLongitude(bdLocation.getLongitude());
            loc.setAccuracy(bdLocation.getRadius());
            loc.setBearing(bdLocation.getDirection());
            loc.setSpeed(bdLocation.getSpeed());
        }
        return loc;
    }

    /**
     * 判断地图坐标两个点是否相同
     * @param latlng1
     * @param latlng2
     * @return
     */
    public static boolean isEquals(LatLng latlng1, LatLng latlng2) {

        // Two nulls count as equal and a single null as unequal. Non-null points use exact double
        // equality, with no tolerance.
        boolean checkResult = true;
        if ((latlng1 != null) && (latlng2 != null)) {

            checkResult = (latlng1.latitude == latlng2.latitude)
                    && (latlng1.longitude == latlng2.longitude);
        } else {
            checkResult = (latlng1 == null) && (latlng2 == null);
        }

        return checkResult;
    }


    public static String locationToString(final Location location) {
        if (location == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("Location[");
        // Both the number format and the decimal separator follow the default locale, so some
        // locales print a comma. Example output: "Location[ 39.900000,116.400000 acc=5 t=…".
        builder.append(String.format(Locale.getDefault(), " %.6f,%.6f",
                                     location.getLatitude(), location.getLongitude()));
        if (location.hasAccuracy()) {
            builder.append(String.format(Locale.getDefault(), " acc=%.0f", location.getAccuracy()));
        } else {
            builder.append(" acc=???");
        }
        // A time of 0 is printed as a placeholder instead of the raw value. Speed and bearing are
        // appended only when the Location reports having them.
        if (location.getTime() == 0) {
            builder.append(" t=?!?");
        } else {
            builder.append(" t=").append(location.getTime());
        }
        if (location.hasSpeed()) {
            builder.append(" vel=").append(location.getSpeed());
        }
        if (location.hasBearing()) {
            builder.append(" bear=").append(location.getBearing());
        }
        builder.append(']');

        return builder.toString();
    }
}
