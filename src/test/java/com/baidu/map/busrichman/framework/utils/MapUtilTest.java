package com.baidu.map.busrichman.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coordinate rules the task map rests on: tasks come in Baidu Mercator, the map draws Baidu lat/lng. */
@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {

    @Test
    public void convertsBetweenMercatorAndLatLng() {
        LatLng mercator = new LatLng(4825810, 12959790);
        LatLng ll = MapUtil.convertMC2LL(mercator);
        assertEquals(39.91421, ll.latitude, 1e-5);
        assertEquals(116.41851, ll.longitude, 1e-5);
        LatLng back = MapUtil.convertLL2MC(ll);
        assertEquals(mercator.latitude, back.latitude, 1);
        assertEquals(mercator.longitude, back.longitude, 1);
        // The markers go through the map SDK's converter, the user's dot through this one: they must agree.
        LatLng sdk = MapUtil.MCTOLL(mercator);
        assertEquals(sdk.latitude, ll.latitude, 1e-5);
        assertEquals(sdk.longitude, ll.longitude, 1e-5);
        assertTrue(MapUtil.isVaildPoint(new BRMPoint(4825810, 12959790)));
        assertFalse(MapUtil.isVaildPoint(new BRMPoint(0, 12959790)));
        assertFalse(MapUtil.isVaildPoint(null));
    }
}
