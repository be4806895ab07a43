// Stand-in for the map SDK: a marker overlay.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    Bitmap icon;
    private Bundle extraInfo;

    Marker(MarkerOptions options) {
        super(options);
        extraInfo = options.extraInfo;
    }

    public LatLng getPosition() { return ((MarkerOptions) options).position; }

    public Bundle getExtraInfo() { return extraInfo; }

    public void setExtraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; }
}
