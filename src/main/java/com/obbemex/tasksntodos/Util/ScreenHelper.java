/*
 * True only for the xlarge size bucket; the mask isolates the size bits of screenLayout, so large
 * screens return false.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenHelper {
	
	public static boolean isXLarge(Context ctx) {
		Configuration config = ctx.getResources().getConfiguration(); 
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

}
