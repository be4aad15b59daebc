/*
 * Looks up the ids of the widgets currently placed for each of the app's widget providers and
 * refreshes each one. TaskWidgetProvider widgets get an "AppWidgetUpdate" broadcast carrying the
 * id. Widgets of all the other providers are redrawn by calling a static updateAppWidget directly.
 * Everything runs on the IntentService worker thread, one request at a time. A provider with no
 * placed widgets yields an empty id array, so its loop does nothing.
 */
package com.obbemex.tasksntodos.Service;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.obbemex.tasksntodos.HCWidget.TaskWidgetProvider;
import com.obbemex.tasksntodos.Widget.WidgetProvider;
import com.obbemex.tasksntodos.Widget.WidgetProvider2x2;
import com.obbemex.tasksntodos.Widget.WidgetProvider3x4;
import com.obbemex.tasksntodos.Widget.WidgetProvider4x3;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice2x2;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice2x4;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice3x4;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice4x3;

/**
 * Refreshes every placed widget of each widget provider of the app but the scrollable one, whose
 * launcher queries its tasks itself.
 */
public class WidgetUpdateService extends IntentService {
	public WidgetUpdateService(){
		super("Widget Update Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Widgets of this provider are refreshed by a broadcast per widget, handled by the
        // provider itself; the other providers are updated directly on this worker thread.
        ComponentName thisAppWidget = new ComponentName(getPackageName(), TaskWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
            // Ask the provider to refresh this widget
        	 Intent updateWidgetIntent = new Intent(this, TaskWidgetProvider.class);
             // The action string and the WidgetID extra are all the provider receives, so renaming
             // either here needs the same change on the receiving side.
             updateWidgetIntent.setAction("AppWidgetUpdate");
             updateWidgetIntent.putExtra("WidgetID", widgetId);
             sendBroadcast(updateWidgetIntent);
        }
		
        // thisAppWidget and appWidgetIds are reused block after block, but the ids are looked up
        // afresh for each provider, so one provider's ids never reach another provider's update.
        thisAppWidget = new ComponentName(getPackageName(), WidgetProviderNice.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
        	// The Nice providers get a freshly fetched manager instead of the local one; the 2x2
        	// blocks below pass the local manager.
        	WidgetProviderNice.updateAppWidget(this , AppWidgetManager.getInstance(this), widgetId);
        }
        
        thisAppWidget = new ComponentName(getPackageName(), WidgetProviderNice2x4.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
        	WidgetProviderNice2x4.updateAppWidget(this , AppWidgetManager.getInstance(this), widgetId);
        }
        
        thisAppWidget = new ComponentName(getPackageName(), WidgetProviderNice3x4.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
        	WidgetProviderNice3x4.updateAppWidget(this , AppWidgetManager.getInstance(this), widgetId);
        }
        
        thisAppWidget = new ComponentName(getPackageName(), WidgetProviderNice4x3.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
        	WidgetProviderNice4x3.updateAppWidget(this , AppWidgetManager.getInstance(this), widgetId);
        }
        
        thisAppWidget = new ComponentName(getPackageName(), WidgetProviderNice2x2.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
        	WidgetProviderNice2x2.updateAppWidget(this , appWidgetManager, widgetId);
        }
        
        thisAppWidget = new ComponentName(getPackageName(), WidgetProvider2x2.class.getName());
        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : appWidgetIds) {
        	WidgetProvider2x2.updateAppWidget(this , appWidgetManager, widgetId);
        }
        
        // The 3x4 and 4x3 providers draw through WidgetProvider's own update.
        for (Class<?> provider : new Class<?>[] { WidgetProvider.class, WidgetProvider3x4.class, WidgetProvider4x3.class }) {
            // A ComponentName is built from each class name, so another provider that draws
            // through WidgetProvider only needs adding to this array.
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getPackageName(), provider.getName()));
            for (int widgetId : appWidgetIds) {
            	// The method receives only the context, manager and id, not which of the three
            	// providers owns the widget.
            	WidgetProvider.updateAppWidget(this , appWidgetManager, widgetId);
            }
        }
	}

}
