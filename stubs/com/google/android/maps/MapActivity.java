/*
 * Stand-in for the Google Maps add-on's MapActivity (a renderer library, not served by a
 * registry): a plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
