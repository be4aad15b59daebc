/*
 * Receives widget broadcasts for the core scrollable layout. onUpdate pushes one shared
 * widget_core RemoteViews to every instance. onReceive routes incoming actions: deletions go to
 * onDeleted, the ready signal goes to ListViewManager, item and view clicks go to two logging
 * handlers, and unmatched actions go to the base AppWidgetProvider. The LOGD constant gates debug
 * logging.
 */
package com.obbemex.tasksntodos.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.obbemex.tasksntodos.R;

public class ScrollableWidget extends AppWidgetProvider
{
	private static final String TAG = "ScrollableWidget";
	/**
	 * Compile-time constant, so every if (LOGD) block is dropped when it is set to false.
	 */
	private static final boolean LOGD = true;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        if (LOGD) 
        	Log.d(TAG, "onUpdate");
        
        // A null array, as from a direct call, means refresh every instance of this provider that
        // the manager knows of.
        if (appWidgetIds == null)
        	appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ScrollableWidget.class));
        
        // One RemoteViews is built once and sent unchanged to each id, so all instances show the
        // same layout.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_core);

        final int N = appWidgetIds.length;
        for (int i=0; i < N; i++)
        {
            int appWidgetId = appWidgetIds[i];
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }
    
	@Override public void onReceive(Context context, Intent intent)
	{
		String act = intent.getAction();
		if (LOGD) 
			Log.d(TAG, "------------------" + act);
		
		// Deletion is matched before the fallback to super, so the base class never sees it. A
		// missing id extra yields INVALID_APPWIDGET_ID, and then onDeleted is not called.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(act))
	    {         
         Bundle extras = intent.getExtras();
         int appWidgetId = extras.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
         if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
         	this.onDeleted(context, new int [] {appWidgetId});
	    } 
      else if (TextUtils.equals(act, "mobi.intuitit.android.hpp.ACTION_READY"))
      {
      	ListViewManager.onAppWidgetReady(context, intent);
      }
	   else if (TextUtils.equals(act, "mobi.intuitit.android.hpp.ACTION_FINISH")) 
	   {
      }		
	   else if (TextUtils.equals(act, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) 
      {
	  		// Item and view clicks go to handlers that read the position, view id and widget id,
	  		// then only log them. The FINISH action above is consumed with no work and never
	  		// reaches super.
	  		onItemClick(context, intent);
      }		
	   else if (TextUtils.equals(act, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) 
	   {
	  		onClick(context, intent);
      } 
	   else if (TextUtils.equals(act, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) 
	   {
      	// Appending "" turns a missing error message into the text null instead of passing null to
      	// Log.d.
      	Log.d(TAG, intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE")+"");
	   }
		else super.onReceive(context, intent);
	}
	
	@Override public void onDeleted(Context context, int [] appWidgetIds)
	{
      for (int appWidgetId:appWidgetIds) 
      {
	 		if (LOGD) 
	 			Log.d(TAG, "Deleting appWidgetId=" + appWidgetId);
	 		
      }
	}

	private void onClick(Context context, Intent intent)
	{
      // -1 marks a missing position or view id, and the widget id falls back to
      // INVALID_APPWIDGET_ID.
      int itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
      int viewId       = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
   	Bundle extras = intent.getExtras();
      int appWidgetId = extras.getInt(
               AppWidgetManager.EXTRA_APPWIDGET_ID,
               AppWidgetManager.INVALID_APPWIDGET_ID);
		if (LOGD) 
		   Log.d(TAG, "appWidgetId = "+appWidgetId+" / itemPosition = "+itemPosition+" / viewId = "+viewId);
      
	}
	
	private void onItemClick(Context context, Intent intent)
	{
      int itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
      int viewId       = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
     	Bundle extras = intent.getExtras();
      int appWidgetId = extras.getInt(
               AppWidgetManager.EXTRA_APPWIDGET_ID,
               AppWidgetManager.INVALID_APPWIDGET_ID);
		if (LOGD) 
		   Log.d(TAG, "appWidgetId = "+appWidgetId+" / itemPosition = "+itemPosition+" / viewId = "+viewId);
	}
}
