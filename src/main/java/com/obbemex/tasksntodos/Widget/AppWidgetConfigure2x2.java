/*
 * Keeps the whole list-picking flow. Only the redraw differs, going through WidgetProvider2x2 when
 * a list is picked or on Back.
 */
package com.obbemex.tasksntodos.Widget;

import android.appwidget.AppWidgetManager;

/**
 * AppWidgetConfigure for WidgetProvider2x2 widgets.
 */
public class AppWidgetConfigure2x2 extends AppWidgetConfigure {

	@Override
	protected void updateWidget(AppWidgetManager appWidgetManager) {
		WidgetProvider2x2.updateAppWidget(this, appWidgetManager, mAppWidgetId);
	}
}
