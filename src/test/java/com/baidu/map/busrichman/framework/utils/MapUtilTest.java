/*
 * Tests MapUtil's coordinate conversions and its drawing onto the MapView held by MapViewFactory.
 * Mercator round trips go from MC to LL and back within 0.1. The drawing test reads the map's
 * private overlays list and the polyline's options.points by reflection. The helper mc takes x
 * then y, while BRMPoint and LatLng take the latitude-like y first.
 */
package com.baidu.map.busrichman.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The coordinate rules of the track and the map drawing the bus-line page rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapUtilTest {

    @Test
    public void convertsGpsToBd09AndMercatorBothWays() {
        // A GPS fix in China moves by the GCJ-02 offset and then by bd09's.
        LatLng beijing = MapUtil.LLTOMC(new LatLng(39.9087, 116.3975));
        // The tolerance is 5e-4 degrees.
        assertEquals(39.9164, beijing.latitude, 5e-4);
        assertEquals(116.4101, beijing.longitude, 5e-4);
        // Both points are written as LatLng(y, x) in Mercator units.
        for (LatLng mc : Arrays.asList(new LatLng(4825907, 12958160), new LatLng(3641000, 13521400))) {
            LatLng ll = MapUtil.convertMC2LL(mc);
            // convertMC2LL and MCTOLL must agree to within 1e-6.
            assertEquals(MapUtil.MCTOLL(mc).latitude, ll.latitude, 1e-6);
            assertEquals(MapUtil.MCTOLL(mc).longitude, ll.longitude, 1e-6);
            LatLng back = MapUtil.convertLL2MC(ll);
            assertEquals(mc.latitude, back.latitude, 0.1);
            assertEquals(mc.longitude, back.longitude, 0.1);
        }
        assertTrue(MapUtil.isVaildPoint(new BRMPoint(4825810, 12959790)));
        // A zero coordinate makes a point invalid, and so does null.
        assertFalse(MapUtil.isVaildPoint(new BRMPoint(0, 12959790)));
        assertFalse(MapUtil.isVaildPoint(null));
    }

    @Test
    public void drawsTheThinnedLineAndTheStationsByRole() {
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        // MapUtil draws into the view set on the factory, so it must be set before any drawing
        // call.
        MapViewFactory.getInstance().setMapView(view);
        // A point 1 unit off the straight run is dropped, the corner stays.
        List<BRMPoint> geo = Arrays.asList(mc(12958000, 4825000), mc(12958100, 4825001), mc(12958200, 4825000),
                mc(12958200, 4825100), mc(12958200, 4825200));
        MapUtil.drawStationLine(geo.subList(0, 1), 0xff21a3f7, 20);
        // A single point adds no overlay.
        assertEquals(0, overlays(view).size());
        // Of the five points, index 1 lies 1 unit off the first straight run and index 3 lies
        // exactly on the second. Both are dropped, leaving the start, the corner and the end.
        MapUtil.drawStationLine(geo, 0xff21a3f7, 20);
        // The polyline is the first overlay, and its points sit inside its options object.
        List<LatLng> drawn = ReflectionHelpers.getField(ReflectionHelpers.getField(overlays(view).get(0), "options"), "points");
        assertEquals(Arrays.asList(ll(geo.get(0)), ll(geo.get(2)), ll(geo.get(4))).toString(), drawn.toString());

        // The planned stops: a stop without a position gets no marker but keeps its number.
        List<BRMTaskModel.BRMStation> planned = Arrays.asList(station("S", geo.get(0)), station("M", new BRMPoint()), station("E", geo.get(4)));
        MapUtil.drawStaionPoints(planned, view.getContext(), true, null);
        assertEquals(Arrays.asList("S", "E"), names(MapUtil.originerMarkers));
        // E is at index 2 of the planned list but index 1 among the markers, and its stationNumber
        // is 2. The numbering therefore follows the planned list.
        assertEquals(2, MapUtil.originerMarkers.get(1).getExtraInfo().getInt("stationNumber"));
        // The three overlays are the polyline drawn earlier plus the markers for S and E.
        assertEquals(3, overlays(view).size());
    }

    private static BRMPoint mc(int x, int y) {
        // The y coordinate goes into BRMPoint's first argument and x into its second.
        return new BRMPoint(y, x);
    }

    private static LatLng ll(BRMPoint p) {
        // The BRMPoint's fields are treated as Mercator y and x and converted with MCTOLL, the
        // same conversion the drawn points are compared against.
        return MapUtil.MCTOLL(new LatLng(p.latitude, p.longitude));
    }

    private static BRMTaskModel.BRMStation station(String name, BRMPoint at) {
        BRMTaskModel.BRMStation s = new BRMTaskModel.BRMStation();
        s.sName = name;
        s.sPoint = at;
        return s;
    }

    private static List<Object> overlays(MapView view) {
        return ReflectionHelpers.getField(view.getMap(), "overlays");
    }

    private static List<String> names(List<Marker> markers) {
        List<String> names = new ArrayList<>();
        for (Marker m : markers) {
            names.add(m.getExtraInfo().getString("name"));
        }
        return names;
    }
}
