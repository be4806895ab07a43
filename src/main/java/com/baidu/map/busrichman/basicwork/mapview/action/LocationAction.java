package com.baidu.map.busrichman.basicwork.mapview.action;

import android.view.View;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.mapview.SimpleMapLayout;
import com.baidu.map.busrichman.basicwork.mapview.Stateful;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;

/**
 * The "my location" button of the map frame: while the layout is attached, a tap centres the
 * current map on the last located position.
 */
public class LocationAction implements Stateful, View.OnClickListener {
    private final SimpleMapLayout mLayout;

    public LocationAction(SimpleMapLayout layout) {
        mLayout = layout;
    }

    @Override
    public void onStateCreate() {
        // Set only while the state is alive; onStateDestroy clears it, so the button stops holding
        // this action.
        mLayout.findViewById(R.id.my_location).setOnClickListener(this);
    }

    @Override
    public void onStateDestroy() {
        mLayout.findViewById(R.id.my_location).setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // The location manager keeps BD09 Mercator; the map is set in lat/lng.
        BRMPoint point = BRMLocationManager.getInstance().getCurrentLocation();
        // The Mercator values travel in LatLng fields only to reach MCTOLL; its result is the
        // degrees newLatLng expects.
        LatLng latLng = MapUtil.MCTOLL(new LatLng(point.latitude, point.longitude));
        // Only recentres the map; the current zoom and rotation are kept.
        MapViewFactory.getInstance().getMapView().getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
    }
}
