/*
 * Wraps the system LocationManager in static state. init registers for GPS fixes and, on API 24
 * and above, for GNSS satellite status; uninit removes both registrations and resets the cached
 * values. Each fix is stored as a LocationModel and then passed on to the registered
 * LocationListeners. Each satellite status update stores the count and notifies the GpsStatus
 * listeners with the satellite-status event code. Listeners are called over a copy of their list,
 * so a listener may add or remove itself during a callback.
 */
package com.baidu.collector.utils;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.baidu.collector.model.LocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS receiver between init and uninit: keeps the latest fix and satellite count and hands
 * each event on to the listeners added.
 */
public class GPSUtil {

	private static LocationManager locationManager;
	private static LocationModel currentLocation;
	/**
	 * -1 means not started or location permission refused; after a successful init it is 0 until a
	 * satellite status arrives.
	 */
	private static int satelliteNum = -1;
	/**
	 * The GnssStatus.Callback registered by init; it stays null below API 24 or before init, and
	 * uninit needs it to unregister.
	 */
	private static Object gnssCallback;
	private static final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private static final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();

	public static void init(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Minimum interval of 1000 ms and minimum distance of 0 m, so fixes arrive about once
			// a second whether or not the device moves.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
			if (Build.VERSION.SDK_INT >= 24) {
				GnssStatus.Callback callback = new GnssStatus.Callback() {
					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
						satelliteNum = status.getSatelliteCount();
						for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsListeners)) {
							listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
						}
					}
				};
				locationManager.registerGnssStatusCallback(callback);
				gnssCallback = callback;
			}
			// Reached only when both registrations succeed; a SecurityException from missing
			// permission leaves the count at -1.
			satelliteNum = 0;
		} catch (SecurityException e) {
			satelliteNum = -1;
		}
	}

	public static void uninit() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			if (gnssCallback != null) {
				locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
			}
		}
		locationManager = null;
		gnssCallback = null;
		currentLocation = null;
		satelliteNum = -1;
	}

	public static void addListener(LocationListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(LocationListener listener) {
		listeners.remove(listener);
	}

	public static void addGPSListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
	}

	public static void removeGPSListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	public static boolean isGPSEnable() {
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * The latest fix since init, or null while there is none.
	 */
	public static LocationModel getcurrentLocation() {
		return currentLocation;
	}

	/**
	 * Satellites in view, or -1 when GPS is not started.
	 */
	public static int getSatelliteNum() {
		// Even after init, this reports -1 while the GPS provider is switched off.
		return isGPSEnable() ? satelliteNum : -1;
	}

	private static LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			LocationModel model = new LocationModel();
			model.latitude = location.getLatitude();
			model.longitude = location.getLongitude();
			currentLocation = model;
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onLocationChanged(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onStatusChanged(provider, status, extras);
			}
		}

		public void onProviderEnabled(String provider) {
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onProviderEnabled(provider);
			}
		}

		public void onProviderDisabled(String provider) {
			// Drops the cached fix, so getcurrentLocation returns null until the provider delivers
			// a new one.
			currentLocation = null;
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onProviderDisabled(provider);
			}
		}
	};
}
