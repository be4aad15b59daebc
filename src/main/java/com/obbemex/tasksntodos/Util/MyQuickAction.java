/*
 * QuickAction entries for the greendroid popup. Constructors given a drawable resource id load it
 * through buildDrawable, which turns the icon grey when the entry is disabled, and then pass it to
 * the superclass; constructors given a Drawable pass it on unchanged.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import greendroid.widget.QuickAction;

public class MyQuickAction extends QuickAction {


	public MyQuickAction(Context ctx, int drawableId, int titleId) {
		super(ctx, buildDrawable(ctx, drawableId, false), titleId);
	}
	
	/**
	 * The argument order differs from the first constructor: the title comes before the drawable
	 * id here.
	 */
	public MyQuickAction(Context ctx, String title, int drawableId) {
	    super(buildDrawable(ctx, drawableId, false), title);

	}
	
	public MyQuickAction(Context ctx, Drawable drawable, int titleId) {
		super(ctx, drawable, titleId);
	}
	
	public MyQuickAction(Drawable drawable, String title) {
	    super(drawable, title);
	}
	
	public MyQuickAction(Context ctx, int drawableId, int titleId, boolean isDisabled) {
		super(ctx, buildDrawable(ctx, drawableId, isDisabled), titleId, isDisabled);
	}
	
	public MyQuickAction(Context ctx, String title, int drawableId, boolean isDisabled) {
		super(buildDrawable(ctx, drawableId, isDisabled), title, isDisabled);
	}

	
	private static Drawable buildDrawable(Context ctx, int drawableId, boolean isDisabled) {
		Drawable drawable = ctx.getResources().getDrawable(drawableId);
		if (isDisabled) {
			drawable = convertToGrayscale(drawable);
		}

		return drawable;
	}
	
	private static Drawable convertToGrayscale(Drawable drawable) {
		
		// Red, green and blue each become 0.3 R + 0.59 G + 0.11 B while alpha is kept, so pure red
		// (255, 0, 0) turns into a grey of about 77.
		ColorMatrix matrix = new ColorMatrix(new float[] {
		0.3f, 0.59f, 0.11f, 0, 0,
		0.3f, 0.59f, 0.11f, 0, 0,
		0.3f, 0.59f, 0.11f, 0, 0,
		0, 0, 0, 1, 0
		});

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		// The filter is applied to the given drawable, mutated first so other uses of the same
		// resource keep their colours, and that same object is returned.
		drawable.mutate().setColorFilter(filter);
		
		return drawable;
	}
}
