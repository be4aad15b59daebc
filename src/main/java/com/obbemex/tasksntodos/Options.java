/*
 * Holds app-wide settings as mutable public static fields that start at the defaults shown. Other
 * code reads and changes them directly, and nothing in this class saves or loads them.
 */
package com.obbemex.tasksntodos;

import com.obbemex.tasksntodos.Util.Criterion;

public class Options
{
	public static int LOOK_AHEAD_DAYS = 30;
	public static int UPDATE_TYPE = 1;
	public static int SORT_TYPE = 8;
	public static boolean DELETE_CONFIRMATION = true;
	public static  int AUTOCOMPLETE_THRESHOLD = 2;
	public static String DEFAULT_SCHEDULED = "8:00";
	public static int DEFAULT_HOUR = 12;
	public static int DEFAULT_MIN = 0;
	public static boolean IS_LOGGING_ENABLED = false;
	public static boolean IS_TAB_TRANSPARENT = true;
	public static boolean IS_TAB_TITLE_TRUNCATE = true;
	
	private final static int MODE_AUTO = 1;
	
	/**
	 * Stays null until some other code assigns a Criterion.
	 */
	public static Criterion criteria = null;
	
	public static int VERSION_TRIAL = 1;
	public static int VERSION_FULL =2;
	/**
	 * Starts as VERSION_TRIAL (1); VERSION_FULL is 2.
	 */
	public static int VERSION_TYPE = VERSION_TRIAL;
	
	public static int LIST_LIMITATION = 3;
	public static int VIEW_PAGER_OFFSCREEN_LIMIT = 20;
}
