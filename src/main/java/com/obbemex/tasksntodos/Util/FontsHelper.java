/*
 * Loads a Typeface from a path inside the app's assets, creating a new one each call.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.graphics.Typeface;

public class FontsHelper {

	public static Typeface getTypeFace(Context ctx, String path) {
		Typeface tf = Typeface.createFromAsset(ctx.getAssets(), path);
		return tf;
	}
}
