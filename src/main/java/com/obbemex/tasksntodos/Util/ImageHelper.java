package com.obbemex.tasksntodos.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {
	/**
	 * Pictures are decoded at the largest power-of-two step down whose sides stay at least this
	 * many pixels.
	 */
	private static final int REQUIRED_SIZE = 256;

	/**
	 * Decodes f subsampled to about REQUIRED_SIZE pixels; null when f is missing or no picture.
	 */
	public static Bitmap decodeFile(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);

		int scale = 1;
		while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	/**
	 * Scales b to fit within width by height, keeping its aspect ratio; null stays null.
	 */
	public static Bitmap scaleImage(Bitmap b, int width, int height) {
		if (b == null)
			return null;
		float ratio = Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * ratio)),
				Math.max(1, Math.round(b.getHeight() * ratio)), true);
	}

	/**
	 * Writes b as a JPEG to path; a null bitmap is reported as an IOException.
	 */
	public static void saveBitmap(Bitmap b, String path) throws IOException {
		if (b == null)
			throw new IOException("No picture to save to " + path);
		FileOutputStream out = new FileOutputStream(path);
		try {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}
}
