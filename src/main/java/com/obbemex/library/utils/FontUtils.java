/*
 * Gives every TextView in a view tree a bundled Roboto typeface: bold when the view's current
 * typeface is bold, light otherwise. setRobotoFont walks ViewGroups recursively. Each TextView's
 * style picks a key in fontMap, the key maps to a raw resource, and the loaded Typeface is kept in
 * a static cache shared by all calls. Loading copies the resource to a file in the cache
 * directory, because Typeface.createFromFile needs a file path.
 */
package com.obbemex.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbemex.houseads.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FontUtils {
	
	public interface FontTypes {
		public static final String LIGHT = "Light";
		public static final String BOLD = "Bold";
	}

	private static Map<String, Integer> fontMap = new HashMap<String, Integer>();

	static {
		fontMap.put(FontTypes.LIGHT, R.raw.roboto_light);
		fontMap.put(FontTypes.BOLD, R.raw.roboto_bold);

	}

	private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	private static Typeface getFontFromRes(Context mCtx, int resource) {
		Typeface tf = null;
		InputStream is = null;
		try {
			is = mCtx.getResources().openRawResource(resource);
		} catch (Resources.NotFoundException e) {
		}

		// Every font load uses this same file name, and the file is deleted right after the
		// Typeface is created from it.
		String outPath = mCtx.getCacheDir() + "/tmp.raw";

		try {

			// The buffer is sized from available(), the number of bytes the stream reports as
			// readable without blocking. The loop copies chunks of up to that size until read
			// returns 0 or -1.
			byte[] buffer = new byte[is.available()];
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(outPath));

			int l = 0;
			while ((l = is.read(buffer)) > 0)
				bos.write(buffer, 0, l);

			bos.close();

			tf = Typeface.createFromFile(outPath);
			// clean up
			new File(outPath).delete();
		} catch (IOException e) {
			return null;
		} finally {
			try { is.close(); } catch (IOException e) {}
		}
		return tf;
	}

	private static Typeface getRobotoTypeface(Context context, String fontType) {
		int fontPath = fontMap.get(fontType);

		// Caches by font type, so each font is copied and parsed once. A null result from a failed
		// load is cached too.
		if (!typefaceCache.containsKey(fontType)) {
			typefaceCache.put(fontType, getFontFromRes(context, fontPath));

		}
		return typefaceCache.get(fontType);

	}

	private static Typeface getRobotoTypeface(Context context,
			Typeface originalTypeface) {
		String robotoFontType = FontTypes.LIGHT;
		if (originalTypeface != null) {
			int style = originalTypeface.getStyle();

			// Only Typeface.BOLD maps to the bold font; NORMAL, ITALIC and BOLD_ITALIC all get the
			// light one.
			switch (style) {
			case Typeface.BOLD:
				robotoFontType = FontTypes.BOLD;
				break;
			default:
				break;
			}

		}

		return getRobotoTypeface(context, robotoFontType);
	}

	public static void setRobotoFont(Context context, View view) {

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setRobotoFont(context, ((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			Typeface currentTypeface = ((TextView) view).getTypeface();
			((TextView) view).setTypeface(getRobotoTypeface(context,
					currentTypeface));
		}
	}
}
