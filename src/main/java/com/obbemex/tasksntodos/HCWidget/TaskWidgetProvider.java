package com.obbemex.tasksntodos.HCWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskAddFragmentActivity;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.VersionHelper;
import com.obbemex.tasksntodos.Widget.AppWidgetConfigure;

/**
 * Provider for the scrolling list widget. It uses HCWidget's configure screen and
 * TaskWidgetService for rows.
 */
public class TaskWidgetProvider extends AppWidgetProvider {
	
	public static final String APP_WIDGET_UPDATE = "AppWidgetUpdate";
	public static final String APP_WIDGET_OPEN_LIST = "AppWidgetList";
	public static final String APP_WIDGET_ID = "WidgetID";
	public static final String APP_WIDGET_STATUS_OLD = "WidgetStatus";

	public TaskWidgetProvider() {
        super();
        // The system builds a provider for every broadcast; the worker thread is started once.
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("WeatherWidgetProvider-worker");
            sWorkerThread.start();
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The list chosen for a removed widget is forgotten with it.
        for (int appWidgetId : appWidgetIds) AppWidgetConfigure.deleteTitlePref(context, appWidgetId);
    }

	   public static String CLICK_ACTION = "com.example.android.weatherlistwidget.CLICK";
	   public static String REFRESH_ACTION = "com.example.android.weatherlistwidget.REFRESH";
	   public static String EXTRA_CITY_ID = "com.example.android.weatherlistwidget.city";

	   
	    private static HandlerThread sWorkerThread;

	    @Override
	    public void onReceive(Context ctx, Intent intent) {
	    	// Below Honeycomb every broadcast is ignored, including the base dispatch to onUpdate.
	    	if(VersionHelper.isHoneyComb()){
	    	
	    		String intentAction = intent.getAction();
	    	    
	    		// Refreshes the row data of every instance of this provider, not only the widget
	    		// id carried in the extra.
	    		if (intentAction.equals(APP_WIDGET_UPDATE)) {
	    			AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
	 	   	  		ComponentName cn = new ComponentName(ctx, TaskWidgetProvider.class);
	 	   	  		
	 	   	  		mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.list);
	    	    }else if(intentAction.equals(CLICK_ACTION)) {
	    	       Toast.makeText(ctx,
	    	                "TESTING",
	    	                Toast.LENGTH_SHORT).show();
	    	    }
	    	    super.onReceive(ctx, intent);
	    	}
	    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
        	updateAppWidget(context, appWidgetManager, appWidgetId);

		    
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    
    
	/**
	 * Rebuilds the whole widget. The header, refresh, list-title and add buttons get pending
	 * intents, and the list is bound to TaskWidgetService.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
    		// Here we setup the intent which points to the TaskWidgetService which will
            // provide the views for this collection.
            Intent intent = new Intent(context, TaskWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setRemoteAdapter(appWidgetId, R.id.list, intent);
            
            int lid = AppWidgetConfigure.loadIntPref(context, appWidgetId);
            DAO dh = new DAO(context, MyApplication.getDB());
            CTaskList ctl = null;

            // -1 and -2 both mean all lists.
            if(lid == -1)
            	lid = -2;
            
            if(lid != -2)
            	ctl = dh.getTaskListById(lid);
            
            // Falls back to the all-lists label when lid is -2 or when the list id no longer
            // exists.
            if(ctl != null)
            	rv.setTextViewText(R.id.tvList, ctl.getTaskList().title);
            else{
            	String all_tasks = context.getResources().getString(R.string.all_list);
            	rv.setTextViewText(R.id.tvList, all_tasks);
            }
            
            
            // The empty view is displayed when the collection has no items. It should be a sibling
            // of the collection view.
            rv.setEmptyView(R.id.list, R.id.empty_view);
            
            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot set up their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique behavior on an item to item basis.
            Intent onClickIntent = new Intent(context, CloudTask.class);
            // The same id, possibly -2, is passed to the opened screen.
            onClickIntent.putExtra("TASK_LIST_ID", lid);
            onClickIntent.setAction(APP_WIDGET_OPEN_LIST);
            onClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id is the request code, so FLAG_CANCEL_CURRENT on one widget's intent
            // does not replace another widget's.
            PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, appWidgetId,
            		onClickIntent, 
                    PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.header, onClickPendingIntent);
            
            Intent i = new Intent(context, TaskWidgetProvider.class);
            i.setAction(APP_WIDGET_UPDATE);
            i.putExtra(APP_WIDGET_ID, appWidgetId);
            PendingIntent pi = PendingIntent.getBroadcast(context, appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
            
            rv.setOnClickPendingIntent(R.id.refresh, pi);
            
            
            //Call the configure activity
            Intent configureIntent = new Intent(context, AppWidgetConfigureHC2x2.class);
            // Marks a reconfiguration, which disables Cancel and makes Back refresh the list.
            configureIntent.putExtra(APP_WIDGET_STATUS_OLD, true);
            configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pi = PendingIntent.getActivity(context, appWidgetId, configureIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            rv.setOnClickPendingIntent(R.id.tvList, pi);
            
            
            //Call the configure activity
            Intent configureListIntent = new Intent(context, AppWidgetConfigureHC2x2.class);
            configureListIntent.putExtra(APP_WIDGET_STATUS_OLD, true);
            configureListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            pi = PendingIntent.getActivity(context, appWidgetId, configureListIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            rv.setOnClickPendingIntent(R.id.tvList, pi);
            
          //New task
            Intent addTaskIntent = new Intent(context, TaskAddFragmentActivity.class);
            addTaskIntent.putExtra("TASK_ACTION", 1);
            addTaskIntent.putExtra("TASK_LIST_ID", lid);
            addTaskIntent.putExtra(APP_WIDGET_ID, appWidgetId);
            addTaskIntent.putExtra("AppWidgetType", "AppWidgetTypeHC");
            
            pi = PendingIntent.getActivity(context, appWidgetId, addTaskIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            rv.setOnClickPendingIntent(R.id.add, pi);
            
            // Rows fill in this template, so tapping a row opens the same list as the header.
            rv.setPendingIntentTemplate(R.id.list, onClickPendingIntent);
            
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
	}

}
