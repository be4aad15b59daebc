/*
 * Keeps the whole list-picking flow. Only the redraw differs, going through WidgetProviderNice4x3
 * when a list is picked or on Back.
 */
package com.obbemex.tasksntodos.Widget;

import android.appwidget.AppWidgetManager;

/**
 * AppWidgetConfigure for WidgetProviderNice4x3 widgets.
 */
public class AppWidgetConfigureNice4x3 extends AppWidgetConfigure {

	@Override
	protected void updateWidget(AppWidgetManager appWidgetManager) {
		WidgetProviderNice4x3.updateAppWidget(this, appWidgetManager, mAppWidgetId);
	}
}
