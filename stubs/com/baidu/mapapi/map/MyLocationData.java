// Stand-in for the map SDK: the user's position for the location layer.
package com.baidu.mapapi.map;

public class MyLocationData {
    final double latitude, longitude;
    final float accuracy;

    MyLocationData(Builder b) {
        latitude = b.latitude;
        longitude = b.longitude;
        accuracy = b.accuracy;
    }

    public static class Builder {
        private double latitude, longitude;
        private float accuracy;

        public Builder accuracy(float accuracy) { this.accuracy = accuracy; return this; }

        /**
         * The heading is dropped in this stub; the SDK turns the location arrow to it.
         */
        public Builder direction(float direction) { return this; }

        public Builder latitude(double latitude) { this.latitude = latitude; return this; }

        public Builder longitude(double longitude) { this.longitude = longitude; return this; }

        public MyLocationData build() { return new MyLocationData(this); }
    }
}
