/*
 * setData copies the points, execute replaces that copy with the points the simplification keeps,
 * and getData converts what is left with MapUtil.MCTOLL. Points stay in their order, and the first
 * and last are always kept.
 */
package com.baidu.map.busrichman.framework.utils;

import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins (抽稀) a line of Mercator points with Douglas-Peucker and hands it back as map LatLngs.
 * Without execute() getData converts every point.
 */
public class ChouxiUtil {

    /** Largest distance, in Mercator units (about metres), a dropped point may lie off the line. */
    private static final double TOLERANCE = 3.0;

    private List<BRMPoint> mPoints = new ArrayList<>();

    public void setData(List<BRMPoint> points) {
        // A copy, so thinning never changes the caller's list; null becomes empty.
        mPoints = points == null ? new ArrayList<BRMPoint>() : new ArrayList<>(points);
    }

    public void execute() {
        int n = mPoints.size();
        // With fewer than three points there is no interior point to drop.
        if (n < 3) {
            return;
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        simplify(0, n - 1, keep);
        List<BRMPoint> kept = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                kept.add(mPoints.get(i));
            }
        }
        mPoints = kept;
    }

    public List<LatLng> getData() {
        List<LatLng> latLngs = new ArrayList<>(mPoints.size());
        for (BRMPoint point : mPoints) {
            // The latitude field (Mercator y) goes in first and longitude (x) second, then MCTOLL
            // converts the pair.
            latLngs.add(MapUtil.MCTOLL(new LatLng(point.latitude, point.longitude)));
        }
        return latLngs;
    }

    /** Iterative, so long tracks can't overflow the stack. */
    private void simplify(int first, int last, boolean[] keep) {
        List<int[]> stack = new ArrayList<>();
        stack.add(new int[]{first, last});
        while (!stack.isEmpty()) {
            int[] range = stack.remove(stack.size() - 1);
            int start = range[0];
            int end = range[1];
            double maxDistance = 0;
            int index = -1;
            // Finds the interior point farthest from the segment joining the range's ends.
            for (int i = start + 1; i < end; i++) {
                double d = distanceToSegment(mPoints.get(i), mPoints.get(start), mPoints.get(end));
                if (d > maxDistance) {
                    maxDistance = d;
                    index = i;
                }
            }
            // Past the tolerance, that point is kept and both halves are checked again; otherwise
            // every interior point of the range stays dropped. For (0,0), (5,4), (10,0) the middle
            // lies 4 off the line, so it is kept.
            if (index != -1 && maxDistance > TOLERANCE) {
                keep[index] = true;
                stack.add(new int[]{start, index});
                stack.add(new int[]{index, end});
            }
        }
    }

    private static double distanceToSegment(BRMPoint p, BRMPoint a, BRMPoint b) {
        double dx = b.longitude - a.longitude;
        double dy = b.latitude - a.latitude;
        double lengthSq = dx * dx + dy * dy;
        // t is where p projects onto a to b, clamped to the segment; a zero-length segment
        // measures from a. For a (0,0), b (10,0), p (15,3): t is 1.5, clamped to 1, giving
        // distance from (10,0), about 5.83.
        double t = lengthSq == 0 ? 0 : ((p.longitude - a.longitude) * dx + (p.latitude - a.latitude) * dy) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        double x = a.longitude + t * dx - p.longitude;
        double y = a.latitude + t * dy - p.latitude;
        return Math.sqrt(x * x + y * y);
    }
}
