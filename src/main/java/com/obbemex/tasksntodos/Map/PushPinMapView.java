package com.obbemex.tasksntodos.Map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * MapView whose touches also go to a GestureDetector; the hosting activity (MapsActivity) listens
 * to it, so its onDoubleTap moves the pin.
 */
public class PushPinMapView extends MapView {
	private GestureDetector mGestureDetector;

	public PushPinMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A listener that is also an OnDoubleTapListener receives the double taps too.
		mGestureDetector = new GestureDetector(context, (GestureDetector.OnGestureListener) context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		super.onTouchEvent(ev);
		// Takes the whole gesture, or the second tap of a double tap would never arrive.
		return true;
	}
}
