/*
 * Turns a map point into one address line without blocking the UI thread. Geocoder lookups can
 * wait on the network, so a new thread does the work and a Message carries the outcome back to the
 * caller's Handler thread.
 */
package com.obbemex.tasksntodos.Map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoderHelper {

	/**
	 * Looks up the address of point on a background thread and replies to handler: what 1 with
	 * the address text under "address", what 0 when none was found.
	 */
	public static void getAddressFromLocation(final GeoPoint point, final Context context, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				String result = null;
				try {
					// Converts the point's micro-degree coordinates to degrees and asks for at
					// most one match.
					List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(
							point.getLatitudeE6() / GoogleMapConstants.GEOPOINTE6,
							point.getLongitudeE6() / GoogleMapConstants.GEOPOINTE6, 1);
					if (list != null && list.size() > 0)
						result = new CAddress(Locale.getDefault(), list.get(0)).toString();
				} catch (IOException e) {
					Log.e("GeoCoderHelper", "Address lookup failed", e);
				}

				// obtain(handler) sets the target that sendToTarget delivers to; an IOException
				// and an empty list both end as what 0.
				Message message = Message.obtain(handler);
				if (result != null) {
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", result);
					message.setData(bundle);
				} else {
					message.what = 0;
				}
				message.sendToTarget();
			}
		}.start();
	}
}
