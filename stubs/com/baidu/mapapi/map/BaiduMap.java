// Stand-in for the map SDK: the map's state (overlays, camera, location layer, info window, listeners) and its drawing.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    final View view;
    MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12, null);
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    boolean loaded;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private InfoWindow infoWindow;
    private Bitmap infoBitmap;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private float downX, downY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BaiduMap(View view) { this.view = view; }

    /**
     * Ignored in this stub, which draws one plain map; the SDK switches between its map types
     * here.
     */
    public void setMapType(int type) {}

    /**
     * Ignored in this stub, which draws no base-map labels; the SDK shows or hides
     * point-of-interest labels.
     */
    public void showMapPoi(boolean show) {}

    /**
     * Ignored in this stub, which draws no compass; the SDK moves its compass to this point.
     */
    public void setCompassPosition(Point point) {}

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; view.postInvalidate(); }

    /**
     * Only the mode is kept; the custom marker is dropped, and the location is always drawn as a
     * blue dot.
     */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration) { myLocationConfiguration = configuration; }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        if (myLocationEnabled && myLocationConfiguration != null
                && myLocationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(data.latitude, data.longitude)));
        }
        view.postInvalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus old = status;
        status = update.apply(old, view.getWidth(), view.getHeight());
        view.postInvalidate();
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(old);
            statusChangeListener.onMapStatusChange(status);
            statusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    /**
     * The camera jumps at once in this stub; the SDK animates to the new status.
     */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    public MapStatus getMapStatus() { return status; }

    public Projection getProjection() { return new Projection(this); }

    public UiSettings getUiSettings() { return uiSettings; }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        if (overlay instanceof Marker && ((MarkerOptions) options).icon != null) {
            ((Marker) overlay).icon = ((MarkerOptions) options).icon.getBitmap(view.getContext());
        }
        overlay.map = this;
        overlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions o : options) added.add(addOverlay(o));
        return added;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlay.map = null;
        view.postInvalidate();
    }

    public void clear() {
        for (Overlay o : overlays) o.map = null;
        overlays.clear();
        infoWindow = null;
        view.postInvalidate();
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        infoBitmap = window.view == null ? null : window.view.getBitmap(view.getContext());
        view.postInvalidate();
    }

    public void hideInfoWindow() { infoWindow = null; view.postInvalidate(); }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

    public void setOnMapTouchListener(OnMapTouchListener l) { mapTouchListener = l; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) { mapLoadedCallback = c; }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) { statusChangeListener = l; }

    // Called by the view after its first layout.
    void onLaidOut() {
        if (loaded) return;
        loaded = true;
        if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
    }

    /**
     * Only taps are read in this stub: no drag, pinch or rotation moves the camera, whatever
     * UiSettings holds, unlike the SDK's gestures.
     */
    boolean onTouch(MotionEvent e) {
        if (mapTouchListener != null) mapTouchListener.onTouch(e);
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            if (Math.abs(e.getX() - downX) <= slop && Math.abs(e.getY() - downY) <= slop) tap((int) e.getX(), (int) e.getY());
        }
        return true;
    }

    // An info window, then the topmost marker under the point, takes the tap; otherwise it is a map click.
    private void tap(int x, int y) {
        Projection projection = getProjection();
        if (infoWindow != null) {
            Rect r = infoWindowRect(projection);
            if (r != null && r.contains(x, y)) {
                if (infoWindow.listener != null) infoWindow.listener.onInfoWindowClick();
                return;
            }
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay o = overlays.get(i);
            Rect r = o instanceof Marker ? markerRect(projection, (Marker) o) : null;
            if (r != null && r.contains(x, y)) {
                if (markerClickListener != null) markerClickListener.onMarkerClick((Marker) o);
                return;
            }
        }
        // onMapPoiClick is never called in this stub, since it has no points of interest; the SDK
        // calls it for taps on base-map labels.
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
    }

    private static Rect markerRect(Projection projection, Marker m) {
        MarkerOptions o = (MarkerOptions) m.options;
        if (m.icon == null || o.position == null) return null;
        Point p = projection.toScreenLocation(o.position);
        int left = Math.round(p.x - o.anchorX * m.icon.getWidth()), top = Math.round(p.y - o.anchorY * m.icon.getHeight());
        return new Rect(left, top, left + m.icon.getWidth(), top + m.icon.getHeight());
    }

    private Rect infoWindowRect(Projection projection) {
        if (infoBitmap == null || infoWindow.position == null) return null;
        Point p = projection.toScreenLocation(infoWindow.position);
        int left = p.x - infoBitmap.getWidth() / 2, bottom = p.y + infoWindow.yOffset;
        return new Rect(left, bottom - infoBitmap.getHeight(), left + infoBitmap.getWidth(), bottom);
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        // Only a flat colour in this stub, where the SDK draws map tiles with roads and labels.
        canvas.drawColor(0xFFF2EFE9);
        for (Overlay o : overlays) {
            if (o.options instanceof PolylineOptions) {
                PolylineOptions line = (PolylineOptions) o.options;
                if (line.points == null) continue;
                Path path = new Path();
                for (int i = 0; i < line.points.size(); i++) {
                    Point p = projection.toScreenLocation(line.points.get(i));
                    if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line.width);
                paint.setColor(line.color);
                canvas.drawPath(path, paint);
            } else if (o.options instanceof DotOptions && ((DotOptions) o.options).center != null) {
                Point p = projection.toScreenLocation(((DotOptions) o.options).center);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(((DotOptions) o.options).color);
                canvas.drawCircle(p.x, p.y, 5, paint);
            } else if (o instanceof Marker) {
                Rect r = markerRect(projection, (Marker) o);
                if (r != null) canvas.drawBitmap(((Marker) o).icon, r.left, r.top, null);
            }
        }
        if (myLocationEnabled && myLocationData != null) {
            Point p = projection.toScreenLocation(new LatLng(myLocationData.latitude, myLocationData.longitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x302A7FFF);
            canvas.drawCircle(p.x, p.y, (float) (projection.metersToEquatorPixels(myLocationData.accuracy)
                    / Math.cos(Math.toRadians(myLocationData.latitude))), paint);
            paint.setColor(0xFF2A7FFF);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
        if (infoWindow != null) {
            Rect r = infoWindowRect(projection);
            if (r != null) canvas.drawBitmap(infoBitmap, r.left, r.top, null);
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }
}
