/*
 * Stand-in for the Google Maps add-on's MapController (a renderer library, not served by a
 * registry): sets the zoom level and the centre of its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.invalidate();
	}

	/** Moves the centre to point at once (the stand-in does not animate). */
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}
}
