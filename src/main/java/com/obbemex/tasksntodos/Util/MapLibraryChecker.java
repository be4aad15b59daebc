/*
 * Returns whether the Google Maps MapActivity class can be loaded, i.e. whether that library is
 * present.
 */
package com.obbemex.tasksntodos.Util;

public class MapLibraryChecker {
	
	public static boolean isMapLibraryExists() {
		boolean result;
		try {
		    Class.forName("com.google.android.maps.MapActivity");
		    result = true;
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
		
	}

}
