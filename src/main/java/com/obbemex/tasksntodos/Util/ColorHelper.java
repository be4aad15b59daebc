/*
 * Builds Android GradientDrawables that shade a base colour down to a darker bottom, with a darker
 * outline and a chosen corner shape.
 */
package com.obbemex.tasksntodos.Util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class ColorHelper {
	
	/**
	 * x,y radius pairs for top-left, top-right, bottom-right and bottom-left, as setCornerRadii
	 * expects; this one rounds only the top corners.
	 */
	public static float[] ROUNDED_TOP_CORNER 	= new float[] {3, 6, 3, 6, 0, 0, 0, 0};
	public static float[] ROUNDED_CORNER 		= new float[] {3, 6, 3, 6, 3, 6, 3, 6};
	public static float[] RECTANGLE 			= new float[] {0, 0, 0, 0, 0, 0, 0, 0};
	
	
	public static GradientDrawable convertToGradientDrawable (String color, float[] style) {
		
		// Halves each channel for the outline, e.g. #FF8040 gives 127, 64, 32. parseColor throws
		// IllegalArgumentException for an unknown string.
		int r = (int) (Color.red(Color.parseColor(color)) * 0.5);
		int g = (int) (Color.green(Color.parseColor(color)) * 0.5);
		int b = (int) (Color.blue(Color.parseColor(color)) * 0.5);
		
		return getGradientDrawable(r, g, b, style, Color.parseColor(color));
	}
	
	public static GradientDrawable convertToGradientDrawable (int color, float[] style) {
		
		int r = (int) (Color.red(color) * 0.5);
		int g = (int) (Color.green(color) * 0.5);
		int b = (int) (Color.blue(color) * 0.5);
		
		return getGradientDrawable(r, g, b, style, color);
	}
	
	private static GradientDrawable getGradientDrawable(int r, int g, int b,
			float[] style, int color) {
		
		float[] hsbVals 		= new float[3];
		Color.RGBToHSV(r, g, b, hsbVals);
		// Halving brightness again leaves the gradient's bottom at roughly a quarter of the base
		// colour's channels.
		float[] cShadow 		= new float[] {hsbVals[0],hsbVals[1],hsbVals[2] * 0.5f };
		int shadow 				= Color.HSVToColor(cShadow);
		
		GradientDrawable d 		= new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, shadow });
		d.setStroke(1, Color.rgb(r, g, b));
		d.setCornerRadii(style);
		
		return d;
	}
	
	
	public static int parseColor(String color) {
		
		return Color.parseColor(color);
	}
	

}
