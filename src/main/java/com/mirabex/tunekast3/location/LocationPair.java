package com.mirabex.tunekast3.location;

/**
 * Latitude and longitude as the request parameters carry them.
 */
public class LocationPair {

	private final String lat;
	private final String lon;

	public LocationPair(String lat, String lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}
}
