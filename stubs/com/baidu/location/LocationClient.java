// Stand-in for the location SDK's LocationClient: takes fixes from android.location.LocationManager, converts
// them to the option's coordinate type with the map stand-in's converters, fills the address from
// android.location.Geocoder and hands a BDLocation to each registered listener on the main thread.
package com.baidu.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * start asks LocationManager for GPS and/or network updates, as the option allows. With a span of
 * 1000 ms or more, tick re-delivers the latest fix every span; with a smaller span the first fix
 * is delivered and updates stop. deliver geocodes on one worker thread and posts the BDLocation to
 * the main thread, where it is dropped if stop ran meanwhile. Unlike the SDK, which reports
 * failures through onReceiveLocation with an error locType such as 62 or 63, a failed request here
 * never reaches listeners.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;
    private int span;
    private Location latestFix;
    private ExecutorService worker;
    // Touched only on the worker thread.
    private Location geocodedFix;
    private Address address;
    private volatile BDLocation lastLocation;
    private int foregroundId;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latestFix = location;
            if (span < 1000) {
                // A span under 1000 ms asks for a single fix.
                locationManager.removeUpdates(this);
                deliver(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (latestFix != null) {
                deliver(latestFix);
            }
            mainHandler.postDelayed(this, span);
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        span = option.scanSpan;
        worker = Executors.newSingleThreadExecutor();
        latestFix = null;
        for (String provider : providers()) {
            try {
                locationManager.requestLocationUpdates(provider, Math.max(span, 0), 0f, fixListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no updates from " + provider + ": " + e);
            }
        }
        if (span >= 1000) {
            latestFix = freshestKnownFix();
            mainHandler.post(tick);
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        locationManager.removeUpdates(fixListener);
        mainHandler.removeCallbacks(tick);
        worker.shutdown();
        worker = null;
    }

    public void restart() {
        stop();
        start();
    }

    public BDLocation getLastKnownLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        Location fix = freshestKnownFix();
        return fix == null ? null : toBDLocation(fix, null, option);
    }

    /**
     * Only posts the notification under this id. The SDK also runs its location service in the
     * foreground with it.
     */
    public void enableLocInForeground(int id, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
        foregroundId = id;
    }

    public void disableLocInForeground(boolean removeNotification) {
        if (removeNotification && foregroundId != 0) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(foregroundId);
            foregroundId = 0;
        }
    }

    private List<String> providers() {
        List<String> list = new ArrayList<>();
        if (option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            list.add(LocationManager.GPS_PROVIDER);
        }
        if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            list.add(LocationManager.NETWORK_PROVIDER);
        }
        return list;
    }

    private Location freshestKnownFix() {
        Location best = null;
        for (String provider : providers()) {
            try {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no last fix from " + provider + ": " + e);
            }
        }
        return best;
    }

    private void deliver(final Location fix) {
        final LocationClientOption opt = option;
        final ExecutorService w = worker;
        if (w == null) {
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                if (opt.isNeedAddress && fix != geocodedFix) {
                    geocodedFix = fix;
                    address = lookUpAddress(fix);
                }
                final BDLocation loc = toBDLocation(fix, opt.isNeedAddress ? address : null, opt);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            return;
                        }
                        lastLocation = loc;
                        for (BDAbstractLocationListener listener : listeners) {
                            listener.onReceiveLocation(loc);
                        }
                    }
                });
            }
        });
    }

    private Address lookUpAddress(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "geocoder: " + e);
            return null;
        }
    }

    /** "bd09ll" gives Baidu lat/lng, "bd09" Baidu Mercator; any other type keeps the fix's WGS84 values. */
    private static BDLocation toBDLocation(Location fix, Address addr, LocationClientOption opt) {
        BDLocation loc = new BDLocation();
        double lat = fix.getLatitude();
        double lng = fix.getLongitude();
        if ("bd09ll".equals(opt.coorType) || "bd09".equals(opt.coorType)) {
            LatLng ll = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lat, lng)).convert();
            lat = ll.latitude;
            lng = ll.longitude;
            if ("bd09".equals(opt.coorType)) {
                GeoPoint mc = CoordUtil.ll2mc(ll);
                lat = mc.getLatitudeE6();
                lng = mc.getLongitudeE6();
            }
        }
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setRadius(fix.getAccuracy());
        loc.setDirection(fix.getBearing());
        loc.setSpeed(fix.getSpeed() * 3.6f);
        loc.altitude = fix.getAltitude();
        loc.satelliteNumber = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
        // Here locType is only 61 or 161, and cityCode, locationDescribe and the POI list are
        // never filled. The SDK sets these when asked.
        loc.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        loc.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        if (addr != null) {
            loc.city = addr.getLocality() != null ? addr.getLocality() : addr.getSubAdminArea();
            loc.district = addr.getSubLocality();
            loc.addrStr = addr.getMaxAddressLineIndex() >= 0 ? addr.getAddressLine(0) : null;
        }
        return loc;
    }
}
