package com.obbemex.tasksntodos.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.obbemex.tasksntodos.R;

/**
 * Answers the ready broadcast of a launcher with scrollable widgets (the LauncherPro/ADW
 * mobi.intuitit.android.hpp protocol): the launcher puts the widget_dummy_listview list in place
 * of widget_core's dummy view and fills widget_list_element rows with the task titles it queries
 * from the data URI.
 */
public class ListViewManager {
	private static final String HPP = "mobi.intuitit.android.hpp.";
	/**
	 * The protocol's view type of a TextView.
	 */
	private static final int TYPE_TEXTVIEW = 100;

	public static void onAppWidgetReady(Context context, Intent intent) {
		Intent start = new Intent(HPP + "ACTION_SCROLL_WIDGET_START");
		start.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID));
		start.putExtra(HPP + "EXTRA_VIEW_ID", R.id.widget_list_msgs_layout);
		start.putExtra(HPP + "EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_dummy_listview);
		start.putExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_element);
		start.putExtra(HPP + "EXTRA_DATA_URI", "content://" + context.getPackageName() + "/TASK");
		start.putExtra(HPP + "EXTRA_PROJECTION", new String[] { "title" });
		start.putExtra(HPP + "EXTRA_VIEW_TYPES", new int[] { TYPE_TEXTVIEW });
		start.putExtra(HPP + "EXTRA_VIEW_IDS", new int[] { R.id.title });
		start.putExtra(HPP + "EXTRA_CURSOR_INDICES", new int[] { 0 });
		context.sendBroadcast(start);
	}
}
