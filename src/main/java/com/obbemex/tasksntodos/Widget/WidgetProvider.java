/*
 * Renders a task-list widget. updateAppWidget loads the list chosen for a widget id, queries its
 * incomplete tasks through DAO, sorts them by due date and flattens them into one marked-up string
 * for TaskSpannableBuilder. It then wires add-task, open-list, refresh and pick-list taps as
 * PendingIntents keyed by the widget id. onUpdate and the custom refresh broadcast both lead to
 * updateAppWidget, and onDeleted drops the widget's saved preference.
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

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider
{
   private static final String TAG = "ExampleAppWidgetProvider";
   /**
    * Private action for the sync button's broadcast; onReceive matches it to refresh a single
    * widget, reading the id with getInt's default of 0 if absent.
    */
   private static final String APP_WIDGET_UPDATE = "AppWidgetUpdate";
   public static final String APP_WIDGET_OPEN_LIST = "AppWidgetList";
   /**
    * Extra key carrying the widget id in the refresh broadcast and the add-task intent.
    */
   public static final String APP_WIDGET_ID = "WidgetID";
   public static final String APP_WIDGET_TYPE = "AppWidgetType";
   public static final String APP_WIDGET_3x4 = "AppWidgetType3x4";
   public static final String APP_WIDGET_4x3 = "AppWidgetType4x3";
   public static final String APP_WIDGET_4x4 = "AppWidgetType4x4";
   public static final String APP_WIDGET_2x4 = "AppWidgetType2x4";
   public static final String APP_WIDGET_HC   = "AppWidgetTypeHC";
   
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
	         int appWidgetId = extras.getInt(APP_WIDGET_ID);
	         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	         updateAppWidget(context, appWidgetManager, appWidgetId);
   	}
      
      // Called for every action, including the custom one, so standard widget broadcasts still
      // reach onUpdate, onDeleted and the other callbacks.
      super.onReceive(context, intent);
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds)
   {
      Log.d(TAG, "onDeleted");
      final int N = appWidgetIds.length;
      // Clears the per-widget preference that loadIntPref reads in updateAppWidget.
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
      // Day and month only, so 5 March prints as 05/03.
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
      
      DAO dh = new DAO(context, MyApplication.getDB());
		CTaskList ctl=null;
		List<CTask> clist;
		// A stored -1 becomes -2, which is passed as the list id to the DAO query and to the
		// activity intents. ctl stays null for it.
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
		// With a null task list nothing is sent to the manager, so the widget keeps whatever it
		// last showed.
		if (clist != null)
      {
			// Arguments come as (title, code), but the pattern prints the second first: code
			// padded to 10 columns, a space, title padded to 20, then a space and a newline.
			String fmt = "%2$-10s %1$-20s \n";
			String str = "";
			// The output follows DateComparator's ascending order; where dateless tasks land
			// depends on that comparator.
			Collections.sort(clist, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
			for (int i = 0;  i < clist.size(); i++)
		   {
				Date d1 = clist.get(i).getDueDate();
				if (!TextUtils.isEmpty(str))
		      {
					if (d1 != null)
			      {
						// For title Milk due 5 March, code is " (##$05/03##$)", 14 characters and
						// so unpadded, giving that code, a space, Milk padded to 20, then " \n".
						String code = " (##$" + sdf.format(d1) + "##$)";
						String title = clist.get(i).getTask().title + "";
						title = String.format(fmt,  title, code);
						str = str + title;
			      }
					else
			      {
						// The header is added once, just before the first task without a due date,
						// wherever that task falls in the sorted order.
						if ( !isDueAdded)
				      {
							str = str + "##@-- No Due Date --##@ \n";
							isDueAdded = true;
				      }
						String title = clist.get(i).getTask().title + "";
						// With arguments ("", title), the title takes the 10-column slot and an
						// empty 20-column slot follows. Milk becomes Milk, six spaces, a space,
						// twenty spaces, then " \n".
						title = "" + String.format(fmt,   "", title);
			      
						str = str + title;
			      }
		      }
				else
		      {
					if (d1 != null)
			      {
						String code = " (##$" + sdf.format(d1) + "##$)";
						String title = clist.get(i).getTask().title + "";
						title = String.format(fmt,  title, code);
						str = str + title;
			      }
					else
			      {
						if (!isDueAdded)
				      {
							str = str + "##@-- No Due Date --##@ \n";
							isDueAdded = true;
				      }
						String title = clist.get(i).getTask().title + "";
						title = "" + String.format(fmt,   "", title);
						str = str + title;
			      }
		      }
		   }	
			
         // Create an Intent to launch TaskAddFragmentActivity
	      Intent intent = new Intent(context, TaskAddFragmentActivity.class);
	      intent.putExtra("TASK_ACTION", 1);
	      intent.putExtra("TASK_LIST_ID", lid);
	      intent.putExtra(APP_WIDGET_ID, appWidgetId);
	      // Using the widget id as request code with FLAG_CANCEL_CURRENT gives each widget its own
	      // PendingIntent and replaces the old one, so current extras such as the list id apply.
	      // The intents stay distinct because their target classes differ.
	      PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
	      views.setOnClickPendingIntent(R.id.iAdd, pendingIntent);
	      
	      if (str != null)
	      {	      
	      	CharSequence converted = TaskSpannableBuilder.convertSpan(str); 
				views.setTextViewText(R.id.tvTasks, converted);
	      }
	      // Set OnClick to Panel to open the list
	      intent = new Intent(context, CloudTask.class);
	      intent.putExtra("TASK_LIST_ID", lid);
	      intent.setAction(APP_WIDGET_OPEN_LIST);
	      pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	      views.setOnClickPendingIntent(R.id.topPanel, pendingIntent);
	      views.setOnClickPendingIntent(R.id.tvTasks, pendingIntent);

	      // Set OnClick to Sync Icon to refresh the widget
	      intent = new Intent(context, WidgetProvider.class);
	      intent.setAction(APP_WIDGET_UPDATE);
	      intent.putExtra(APP_WIDGET_ID, appWidgetId);
	      // Broadcast addressed to WidgetProvider itself, which onReceive turns into
	      // updateAppWidget for this id.
	      pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	      views.setOnClickPendingIntent(R.id.iSync, pendingIntent);
	      
	      // Set OnClick to listName for switch List
	      intent = new Intent(context, AppWidgetConfigure.class);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	      pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	      views.setOnClickPendingIntent(R.id.tvList, pendingIntent);
	      
			String extraStr = "All Lists";
			if (ctl != null)
	      {
				extraStr = ctl.getTaskList().title;
	      }	
			// With no list loaded (ctl null, as for -2), the label reads All Lists.
			views.setTextViewText(R.id.tvList, extraStr);
	
			// Tell the AppWidgetManager to perform an update on the current app widget
	      appWidgetManager.updateAppWidget(appWidgetId, views);   			
      }
   }
   

}
