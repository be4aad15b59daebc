/*
 * Holds Google Maps URL templates and the 1E6 factor between degrees and the integer microdegrees
 * GeoPoint stores.
 */
package com.obbemex.tasksntodos.Map;

public abstract class GoogleMapConstants {

	public final static String GOOGLE_STATIC_MAP = "http://maps.google.com/maps/api/staticmap?center=%s&zoom=17&size=500x500&sensor=true&markers=color:green|label:A|%s";
	public static final String URL_COORD_QUERY= "http://maps.google.com/maps?q=";
	public static final Double GEOPOINTE6 = 1E6;
	public static final float GEOPOINT_DIV = 1E6F;
	
}
