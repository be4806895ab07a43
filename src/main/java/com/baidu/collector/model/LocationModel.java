/*
 * Holds a latitude and longitude in degrees; the copy constructor copies both fields.
 */
package com.baidu.collector.model;

import java.io.Serializable;

/**
 * A GPS fix (WGS84).
 */
public class LocationModel implements Serializable {

	public double latitude;
	public double longitude;

	public LocationModel() {
	}

	public LocationModel(LocationModel model) {
		latitude = model.latitude;
		longitude = model.longitude;
	}
}
