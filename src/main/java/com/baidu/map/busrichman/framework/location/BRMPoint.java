/*
 * Serializable integer point holding longitude, latitude, accuracy radius, fix type and time. It
 * is built from coordinates or from JSON whose string coordinates are parsed and truncated to int.
 */
package com.baidu.map.busrichman.framework.location;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BRMPoint implements Serializable {
    public int longitude = 0;
    public int latitude = 0;
    public int radius = 0;
    public long timeStamp = 0;
    public int loctype = 0;
    public String time;


    /**
     * The int fields are widened to double for LatLng, so any fraction lost at construction stays
     * lost.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }


    @Override
    public String toString() {
        return "BRMPoint{" +
                "longitude=" + longitude +
                ", latitude=" + latitude +
                ", radius=" + radius +
                ", time='" + time + '\'' +
                ", timeStamp=" + timeStamp +
                ", loctype=" + loctype +
                '}';
    }

    /**
     * 经纬度均为正数时视为有效
     *
     * @param location
     * @return
     */
    public static boolean isValid(BRMPoint location) {
        // A null point is invalid, and so is a default point at 0,0.
        if (location == null) {
            return false;
        }
        if (location.latitude > 0 && location.longitude > 0) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isValid() {
        if (this.latitude > 0 && this.longitude > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Construct a new BRMPoint
     */
    @SuppressWarnings("unused")
    public BRMPoint() {
        longitude = 0;
        latitude = 0;
        radius = 0;
    }

    /**
     * Construct a new BRMPoint with data.
     */
    @SuppressWarnings("unused")
    public BRMPoint(int latitude, int longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Construct a new BRMPoint with data.
     */
    public BRMPoint(int latitude, int longitude, int radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * Construct a new BRMPoint with jsonobject.
     */
    public BRMPoint(JSONObject data) {
        // A null object leaves all fields at 0; a missing key's JSONException is caught, so fields
        // set before it keep their values and the rest stay 0.
        if (data == null) return;
        try {
            longitude = getMcGps(data.getString("s_x"));
            latitude = getMcGps(data.getString("s_y"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Construct a new BRMPoint with jsonobject.
     */
    @SuppressWarnings("unused")
    public BRMPoint(JSONObject data, String tag) {
        // If radius is missing, longitude and latitude are already set while radius stays 0 and
        // time stays null.
        if (data == null) return;
        try {
            longitude = getMcGps(data.getString("r_x"));
            latitude = getMcGps(data.getString("r_y"));
            radius = data.getInt("radius");
            time = data.getString("time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Anything that is not a BRMPoint falls to Object.equals, which is false here because the
        // identity case has already returned.
        if (o == null || !(o instanceof BRMPoint)) {
            return super.equals(o);
        }
        BRMPoint brmPoint = (BRMPoint) o;
        // Only position and radius count; timeStamp, loctype and time are ignored.
        return (this.longitude == brmPoint.longitude
                && this.latitude == brmPoint.latitude
                && this.radius == brmPoint.radius);
    }

    public JSONObject convertToJSON() {
        JSONObject result = new JSONObject();
        try {
            // Writes, as numbers, the same s_x and s_y keys that the single-argument JSON
            // constructor reads.
            result.put("s_x", longitude);
            result.put("s_y", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将精度和纬度的字符串转换成int类型
     *
     * @param src string
     * @return 精度值
     */
    public int getMcGps(String src) {
        // An empty string gives 0; otherwise the parsed double is truncated toward zero, so 12.9
        // becomes 12 and -3.7 becomes -3. Text that is not a number throws NumberFormatException,
        // which the JSON constructors do not catch.
        return !src.isEmpty() ? (int) Double.parseDouble(src) : 0;
    }
}
