/*
 * Static holder shared by the whole process. It keeps one Context, resource and
 * default-SharedPreferences helpers that read through it, the loaded Roboto typefaces and the
 * fragments currently shown. The resource and preference helpers dereference context, so calling
 * them before setContext throws NullPointerException. Every write commits synchronously on the
 * calling thread.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.obbemex.tasksntodos.Fragment.TListFragment;
import com.obbemex.tasksntodos.Fragment.TaskFragment;
import com.obbemex.tasksntodos.Options;

/**
 * Process-wide access to the application context, its resources, the default preferences and
 * the fragments on screen. setContext must run first (CloudTask.initialize).
 */
public class ContextManager {

	/**
	 * Held statically for the process lifetime, so whatever context is passed stays referenced
	 * until replaced.
	 */
	private static Context context;
	private static Typeface robotoFont, robotoBoldFont;
	private static TaskFragment taskFragment;
	private static TListFragment tasklistFragment;

	public static ViewPager vp;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	public static Resources getResources() {
		return context.getResources();
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}

	public static String getString(int resId, Object... formatArgs) {
		return context.getString(resId, formatArgs);
	}

	public static int getColor(int resId) {
		return context.getResources().getColor(resId);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getPrefBool(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static int getPrefInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static String getPrefString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	/**
	 * For number settings that are stored as strings (list preferences, typed values). An empty or
	 * non-numeric value gives defValue.
	 */
	public static int getPrefs(String key, int defValue) {
		try {
			// A stored "14" gives 14, and a stored "" or "abc" gives defValue. A missing key reads
			// String.valueOf(defValue), which parses back to defValue.
			return Integer.parseInt(prefs().getString(key, String.valueOf(defValue)));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static void putBoolean(String key, boolean value) {
		// commit blocks until the value is written, so a read right after sees it.
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/**
	 * Copies the settings into Options. Look-ahead is a string setting whose dialog shows "7"
	 * until one is saved.
	 */
	public static void readOptions() {
		Options.DELETE_CONFIRMATION = getPrefBool("mDeleteConfirm", true);
		Options.LOOK_AHEAD_DAYS = getPrefs("mLookAhead", 7);
	}

	public static void loadTypeFace() {
		// Until this runs, getRobotoFont and getRobotoBoldFont return null.
		robotoFont = FontsHelper.getTypeFace(context, "fonts/Roboto.ttf");
		robotoBoldFont = FontsHelper.getTypeFace(context, "fonts/Roboto-Bold.ttf");
	}

	public static Typeface getRobotoFont() {
		return robotoFont;
	}

	public static Typeface getRobotoBoldFont() {
		return robotoBoldFont;
	}

	/**
	 * Nothing here clears the fragment fields; each keeps the last fragment set, even one already
	 * destroyed, until it is set again.
	 */
	public static TaskFragment getTaskFragment() {
		return taskFragment;
	}

	public static void setTaskFragment(TaskFragment fragment) {
		taskFragment = fragment;
	}

	/**
	 * Null in single-pane mode.
	 */
	public static TListFragment getTasklistFragment() {
		return tasklistFragment;
	}

	public static void setTasklistFragment(TListFragment fragment) {
		tasklistFragment = fragment;
	}
}
