/*
 * Reports whether the device declares the camera system feature through PackageManager.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.content.pm.PackageManager;

public class FeaturesHelper {

	public static boolean isCameraAvailable(Context ctx) {
		boolean result = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		return result;
	}
}
