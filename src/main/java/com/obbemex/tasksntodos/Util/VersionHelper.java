/*
 * Static queries about the running device and this package: API level, current orientation and
 * versionCode.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;

public class VersionHelper {

	public static boolean isHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isLandscape() {
		// Read at call time, so the result follows rotation. Any orientation other than landscape
		// gives false.
		return ContextManager.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Null when the package cannot be looked up.
	 */
	public static Integer getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
