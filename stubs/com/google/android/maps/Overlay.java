/*
 * Stand-in for the Google Maps add-on's Overlay (a renderer library, not served by a
 * registry): something a MapView draws over its background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws through the three-argument form; true asks to be drawn again (never here). */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
