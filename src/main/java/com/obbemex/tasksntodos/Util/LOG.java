/*
 * Debug logging under Constants.LOG_TAG, prefixed with the caller's class name, only while
 * Options.IS_LOGGING_ENABLED is true.
 */
package com.obbemex.tasksntodos.Util;

import android.util.Log;

import com.obbemex.tasksntodos.Options;

public class LOG {

	public static void  D(Class<?> c, String text) {
		if (Options.IS_LOGGING_ENABLED) {
			Log.d(Constants.LOG_TAG, c.getName()+ ": "+ text);
		}
	}
}
