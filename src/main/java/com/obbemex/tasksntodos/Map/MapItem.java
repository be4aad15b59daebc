package com.obbemex.tasksntodos.Map;

/**
 * A task's place: latitude and longitude in micro-degrees (degrees * 1E6, as GeoPoint), and its
 * address.
 */
public class MapItem {

	private int latitude;
	private int longtitude;
	private String address;

	public MapItem(int latitude, int longtitude, String address) {
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.address = address;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getLongtitude() {
		return longtitude;
	}

	public String getAddress() {
		return address;
	}
}
