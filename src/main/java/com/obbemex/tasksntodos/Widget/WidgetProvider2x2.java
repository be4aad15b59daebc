/*
 * Task widget for the 2x2 layout. updateAppWidget reads the widget's saved list id, fetches
 * incomplete tasks through DAO, sorts them by due date and joins their titles one per line, with a
 * single header before the first dateless task. It sends that string through TaskSpannableBuilder,
 * then attaches add-task, open-list, refresh and list-picker PendingIntents keyed by the widget
 * id. Its own refresh broadcast and AppWidgetConfigure2x2 keep it apart from WidgetProvider, and
 * onDeleted clears the saved preference.
 */
package com.obbemex.tasksntodos.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskAddFragmentActivity;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.TaskComparator;
import com.obbemex.tasksntodos.Util.TaskSpannableBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WidgetProvider2x2 extends AppWidgetProvider
{
   private static final String TAG = "ExampleAppWidgetProvider";
   private static final String APP_WIDGET_UPDATE = "AppWidgetUpdate";
   public static final String APP_WIDGET_OPEN_LIST = "AppWidgetList";
   /**
    * Extra key for the widget id, shared by the refresh broadcast and the add-task intent.
    */
   public static final String APP_WIDGET_ID = "WidgetID";

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      Log.d(TAG, "onUpdate");
      // Perform this loop procedure for each App Widget that belongs to this provider
      final int N = appWidgetIds.length;
      for (int i = 0; i < N; i++)
      {
         int appWidgetId = appWidgetIds[i];
         updateAppWidget(context, appWidgetManager, appWidgetId);
      }
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
   	if (intent.getAction().equals(APP_WIDGET_UPDATE)) 
   	{    
	         Bundle extras = intent.getExtras();
	         // A missing id extra reads as 0.
	         int appWidgetId = extras.getInt(APP_WIDGET_ID);
	         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	         updateAppWidget(context, appWidgetManager, appWidgetId);
   	}
      
      // Delegated after the custom check, so standard widget broadcasts still reach onUpdate and
      // onDeleted.
      super.onReceive(context, intent);
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds)
   {
      Log.d(TAG, "onDeleted");
      final int N = appWidgetIds.length;
      // Drops the list choice that loadIntPref would read for each deleted id.
      for (int i = 0; i < N; i++)
         AppWidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
   }

   @Override
   public void onEnabled(Context context)
   {
      Log.d(TAG, "onEnabled");
   }

   @Override
   public void onDisabled(Context context)
   {
   }

   public static void updateAppWidget(Context context,
      AppWidgetManager appWidgetManager, int appWidgetId)
   {
      Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId);
      
      DAO dh = new DAO(context, MyApplication.getDB());
		CTaskList ctl=null;
		List<CTask> clist;
		// A stored -1 is turned into -2, which goes to the DAO query and both activity intents.
		// Only a real id loads ctl for the label.
		int lid = AppWidgetConfigure.loadIntPref(context, appWidgetId);
		// No saved list: fall back to all incomplete tasks
		if (lid == -1 )
			lid = -2;

		Criterion cr = new Criterion(context, false);
		if (lid != -2)
	   {
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			clist = dh.getTaskByCriteria(cr, lid);
			ctl = dh.getTaskListById(lid);
	   }
		else
	   {
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			clist = dh.getTaskByCriteria(cr, lid);
	   }
		
		boolean isDueAdded = false;
		// With a null list the whole block is skipped and nothing is sent, so the widget keeps its
		// previous views.
		if (clist != null)
      {
			String str = "";
			// The text keeps DateComparator's ascending order, and no dates are printed in this
			// layout.
			Collections.sort(clist, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
			for (int i = 0;  i < clist.size(); i++)
		   {
				CTask ct = clist.get(i);	
				Date d1 = ct.getDueDate();
				// Both branches give the same lines. Milk (dated) then Bread (dateless), in that
				// order, yield "Milk\n##@-- No Due Date --##@ \nBread\n".
				if (!TextUtils.isEmpty(str))
		      {
					if (d1 != null)
			      {
						String title = clist.get(i).getTask().title + "";
					
						str = str + title + "\n";
			      }
					else
			      {
						// isDueAdded starts false on each call, so at most one header is emitted
						// per refresh.
						if ( !isDueAdded)
				      {
							str = str + "##@-- No Due Date --##@ \n";
							isDueAdded = true;
				      }
						String title = clist.get(i).getTask().title + "";
						str = str + title + "\n";
			      }
		      }
				else
		      {
					if (d1 != null)
			      {
						String title = clist.get(i).getTask().title + "";
						str = str + title + "\n";
			      }
					else
			      {
						if (!isDueAdded)
				      {
							str = str + "##@-- No Due Date --##@ \n";
							isDueAdded = true;
				      }
						String title = clist.get(i).getTask().title + "";
						str = str + title + "\n";
			      }
		      }
		   }	
			
         // Create an Intent to launch TaskAddFragmentActivity
	      Intent intent = new Intent(context, TaskAddFragmentActivity.class);
	      intent.putExtra("TASK_ACTION", 1);
	      intent.putExtra("TASK_LIST_ID", lid);
	      intent.putExtra(APP_WIDGET_ID, appWidgetId);
	      // Extra under key AppWidgetType with the 2x2 text type value, which WidgetProvider's add
	      // intent does not set.
	      intent.putExtra("AppWidgetType", "AppWidgetTypeText2x2");
	      // The widget id as request code plus FLAG_CANCEL_CURRENT gives one PendingIntent per
	      // widget, rebuilt with current extras on each refresh. Different target classes keep the
	      // intents apart.
	      PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget2x2);
	      views.setOnClickPendingIntent(R.id.iAdd, pendingIntent);
	      
	      // If no tasks match, the empty string is converted and shown.
	      CharSequence converted = TaskSpannableBuilder.convertSpan(str);		      
			views.setTextViewText(R.id.tvTasks, converted);
	      // Set OnClick to Panel to open the list
	      intent = new Intent(context, CloudTask.class);
	      intent.putExtra("TASK_LIST_ID", lid);
	      intent.setAction(APP_WIDGET_OPEN_LIST);
	      pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	      views.setOnClickPendingIntent(R.id.topPanel, pendingIntent);
	      views.setOnClickPendingIntent(R.id.tvTasks, pendingIntent);

	      // Set OnClick to Sync Icon to refresh the widget
	      intent = new Intent(context, WidgetProvider2x2.class);
	      // Targets this class, so a sync tap comes back through this onReceive.
	      intent.setAction(APP_WIDGET_UPDATE);
	      intent.putExtra(APP_WIDGET_ID, appWidgetId);
	      pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	      views.setOnClickPendingIntent(R.id.iSync, pendingIntent);
	      
	      // Set OnClick to listName for switch List
	      intent = new Intent(context, AppWidgetConfigure2x2.class);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	      pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	      views.setOnClickPendingIntent(R.id.tvList, pendingIntent);
	      
			// The label comes from the all_list string resource unless a list was loaded.
			String extraStr = context.getResources().getString(R.string.all_list);
			if (ctl != null)
	      {
				extraStr = ctl.getTaskList().title;
	      }	
			views.setTextViewText(R.id.tvList, extraStr);
	
			// Tell the AppWidgetManager to perform an update on the current app widget
	      appWidgetManager.updateAppWidget(appWidgetId, views);   			
      }
   }
}
