/*
 * Keeps the whole list-picking flow. Only the redraw differs, going through WidgetProviderNice
 * when a list is picked or on Back.
 */
package com.obbemex.tasksntodos.Widget;

import android.appwidget.AppWidgetManager;

/**
 * AppWidgetConfigure for WidgetProviderNice widgets.
 */
public class AppWidgetConfigureNice extends AppWidgetConfigure {

	@Override
	protected void updateWidget(AppWidgetManager appWidgetManager) {
		WidgetProviderNice.updateAppWidget(this, appWidgetManager, mAppWidgetId);
	}
}
