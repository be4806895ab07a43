// Stand-in for the map SDK: how the location layer behaves (FOLLOWING keeps the map centred on it).
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode { NORMAL, FOLLOWING }

    final LocationMode locationMode;

    /**
     * Direction and custom marker are ignored here, unlike the SDK.
     */
    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = mode;
    }
}
