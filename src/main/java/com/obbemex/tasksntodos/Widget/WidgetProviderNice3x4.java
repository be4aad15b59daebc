package com.obbemex.tasksntodos.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskAddFragmentActivity;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.TaskComparator;
import com.ocpsoft.pretty.time.PrettyTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WidgetProviderNice3x4  extends AppWidgetProvider {
	private static final String TAG = "ExampleAppWidgetProvider";    
	public static final String APP_WIDGET_OPEN_LIST = "AppWidgetList"; 
	/**
	 * Private action string on the sync button's broadcast. onReceive uses it to tell a
	 * user-requested refresh apart from the standard widget broadcasts.
	 */
	private static final String APP_WIDGET_UPDATE = "AppWidgetUpdate";
	/**
	 * Extra key for the widget id. It is set on the sync broadcast and the add-task intent, and
	 * onReceive reads it back.
	 */
	public static final String APP_WIDGET_ID = "WidgetID";
	
	/**
	 * Each array maps a row position to a view id in widget3x4, so index i in every array refers
	 * to the same task row.
	 */
	public static final int[] INDICATOR = {R.id.ind0, R.id.ind1, R.id.ind2, R.id.ind3, R.id.ind4, R.id.ind5 };
	public static final int[] TITLE   	= {R.id.title0, R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5 };
	public static final int[] NOTES  	= {R.id.notes0, R.id.notes1, R.id.notes2, R.id.notes3, R.id.notes4, R.id.notes5};
	public static final int[] DATE_DT 	= {R.id.tvDate0, R.id.tvDate1, R.id.tvDate2, R.id.tvDate3, R.id.tvDate4, R.id.tvDate5};
	public static final int[] DATE_DAY  = {R.id.tvDay0, R.id.tvDay1, R.id.tvDay2, R.id.tvDay3, R.id.tvDay4, R.id.tvDay5};
	public static final int[] DATE_CONTAINER = {R.id.date0, R.id.date1, R.id.date2, R.id.date3, R.id.date4, R.id.date5};
	public static final int[] TASK_CONTAINER = {R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5};
	public static final int[] TASK_BG = { R.id.bg0, R.id.bg1, R.id.bg2, R.id.bg3, R.id.bg4, R.id.bg5 };
	/**
	 * Priority icon views indexed by row. There are seven ids, and the loop below reads only the
	 * first five.
	 */
	public static final int[] TASK_PRI = { R.id.ivPri0, R.id.ivPri1,R.id.ivPri2,
									       R.id.ivPri3, R.id.ivPri4,R.id.ivPri5,
										   R.id.ivPri6};
	public void onUpdate(Context context, 
			             AppWidgetManager appWidgetManager, 
			             int[] appWidgetIds) {
		// Several instances can be refreshed in one call. Each is rebuilt on its own with its own
		// saved list.
		final int N = appWidgetIds.length; 
		for (int i=0; i<N; i++) {            
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);  
		 
		}
	}
	
    public void onReceive(Context context, Intent intent) {
        // Only the sync action is handled here. The toast appears before the query and redraw run.
        if(intent.getAction().equals(APP_WIDGET_UPDATE)){
        	Bundle b = intent.getExtras();   
        	int appWidgetId = b.getInt(APP_WIDGET_ID);
        	String msg = context.getResources().getString(R.string.widget_refresh);
  	        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        	updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
        }
        // Always passed on, so AppWidgetProvider still routes the standard widget broadcasts to
        // onUpdate and onDeleted.
        super.onReceive(context, intent);
    }
    
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        final int N = appWidgetIds.length;
        for (int i=0; i < N; i++) {
            // The setting is keyed by widget id, so each removed instance's entry is cleared.
            AppWidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
        }
    }  
    
    public static void updateAppWidget(Context context, 
    		                    AppWidgetManager appWidgetManager,
                                int appWidgetId) { 
    	
    	DAO dh = new DAO(context, MyApplication.getDB());
    	// A stored -1 is turned into -2, which means all lists. With -2 no list object is loaded,
    	// ctl stays null, and the header shows all_list.
    	int lid = AppWidgetConfigure.loadIntPref(context, appWidgetId);
    	if ( lid == -1)
    		lid = -2;
		CTaskList ctl = null;
    	Criterion cr = new Criterion(context, false);
    	
		List<CTask> clist;
    	// Both paths use the incomplete filter and the default sort. Only a concrete list id also
    	// loads the list for the header title.
    	if ( lid != -2 ) {
    		cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
    		cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
    		clist = dh.getTaskByCriteria(cr, lid); 
    		ctl  = dh.getTaskListById(lid);
   	    } else
  		{
    		cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
    		cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
    		clist = dh.getTaskByCriteria(cr, lid);
   		}
    
		// Collections.sort is stable, so the last sort decides first. Urgent tasks lead, ties go
		// by earliest due date, and then by highest priority. Swapping these calls changes the
		// final order.
		Collections.sort(clist, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
		Collections.sort(clist, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
		Collections.sort(clist, new TaskComparator.UrgentComparator());
    	
		// A single white bitmap serves as the default background for every row.
		Bitmap white = getBackground(Color.WHITE);
		PrettyTime pt = new PrettyTime();
		// PrettyTime is measured from today's midnight, not from now, so relative due phrases
		// count whole days.
		Calendar cal = Calendar.getInstance(); 
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
 
		pt.setReference(cal.getTime());

		String due 		= context.getResources().getString(R.string.due);  
		String today 	= context.getResources().getString(R.string.today);  
		String tomorrow = context.getResources().getString(R.string.tomorrow);  
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget3x4);  
        // Indexed directly by priLvl. Entry 0 is never read, because level 0 clears the icon
        // instead.
        int pri_res[] = {R.drawable.ic_priority_lo, R.drawable.ic_priority_lo, R.drawable.ic_priority_med, R.drawable.ic_priority_hi};
        
	    // Fills rows 0 to 4. Rows with a task are shown. Rows beyond the list size are hidden, so
	    // two tasks leave rows 2 to 4 collapsed.
	    for (int i = 0; i < 5; i++)   {
	     	if ( i < clist.size()) {   
	     		CTask ct = clist.get(i);
	     		views.setTextViewText(TITLE[i], ct.getTask().title); 
	    	    if ( ct.getTask().notes != null )
	    	    	views.setTextViewText(NOTES[i], ct.getTask().notes); 
	    	    else
	    	    	views.setTextViewText(NOTES[i], "");
	    	    
	     		views.setViewVisibility(TASK_CONTAINER[i], View.VISIBLE);	
	     		// The background is reset before the overdue and urgent checks may replace it.
	     		// Otherwise a row would keep whatever the previous update drew there.
	     		views.setImageViewBitmap(TASK_BG[i], white);	 
	     		 
	     		// priLvl has to stay within 0 to 3 to index pri_res. At 0 the icon is cleared
	     		// (the host reuses the row's views), and level 1 uses the low icon.
	     		if ( ct.priLvl != 0)
		    	    views.setImageViewResource(TASK_PRI[i], pri_res[ct.priLvl]);
	     		else
		    	    views.setImageViewResource(TASK_PRI[i], 0);
	    	    
	     		if ( ct.getTask().due != null ) {
	     			views.setViewVisibility(DATE_CONTAINER[i], View.VISIBLE);	
	     			//Parse the due date
	     			Date d = DateUtil.parseRFC3339(ct.getTask().due);
					// Checked in order, so only the first matching band sets the indicator. Today
					// and tomorrow share one icon.
					if (DateUtil.isOverdue(d)) {
		    	        views.setImageViewResource(TASK_BG[i], R.drawable.task_item_overdue_background);	 
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_overdue);
					}else if (    DateUtil.isToday(d) 
							   || DateUtil.isTomorrow(d)) {
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_today);
					}else if (DateUtil.isNextSevenDays(d)) {
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_next7days);
					}else if (DateUtil.isNextThirtyDays(d)) {
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_next30days);
					}else if (DateUtil.isLater(d)) {
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_later);
					}
					
					// Notes that are null or blank after trimming are replaced by a due phrase, so
					// a dated row always has a second line.
					boolean isNotesEmpty = false;
					if ( ct.getTask().notes != null ) {
						if (ct.getTask().notes.trim().length() == 0)
							isNotesEmpty = true;
					} else
						isNotesEmpty = true;
					
					if ( isNotesEmpty ) {
						// Due today gives due plus the today string, and due tomorrow gives the
						// tomorrow string. Any other date gives a PrettyTime phrase such as one
						// due in three days.
						if ( DateUtil.isToday(d))
	    	        	   	views.setTextViewText(NOTES[i], due + " "+ today); 
						else if (DateUtil.isTomorrow(d))
							views.setTextViewText(NOTES[i], due + " "+ tomorrow); 
						else
			    	       	views.setTextViewText(NOTES[i], due + " " + pt.format(d)); 	
						}
					
					if (d != null)
					{
						// Date.getDay returns the weekday, from 0 for Sunday to 6 for Saturday,
						// and the helper turns it into a name.
						String mDay 		= DateUtil.getDayInEnglish(d.getDay());
						views.setTextViewText(DATE_DAY[i], mDay );
						// Prints the day without padding and the short month name, such as 5-Mar,
						// in the default locale.
						views.setTextViewText(DATE_DT[i], new SimpleDateFormat("d-MMM").format(d));
					}
		        } else {
		        	views.setViewVisibility(DATE_CONTAINER[i], View.GONE);
		        	views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_no_duedate);
		        }
	     		// Applied last, so urgency overrides any indicator or background set by the date
	     		// handling, including overdue.
	     		if ( 	ct.priority){
					views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_urgent);
	     			views.setImageViewResource(TASK_BG[i], R.drawable.task_item_urgent_background);
	     		}
	         }
	     	else {
	     		//Empty position 
	     		views.setImageViewBitmap(TASK_BG[i], white);
	     		views.setViewVisibility(TASK_CONTAINER[i], View.GONE);	
	     	}
        }
        
       
	     // Counts every task the query returned, not just the rows drawn. Nine tasks show a total
	     // of 9 with five rows visible.
	     views.setTextViewText(R.id.taskTotal, context.getString(R.string.total_task, clist.size()));
        
        Intent addIntent = new Intent(context, TaskAddFragmentActivity.class); 
        addIntent.putExtra( "TASK_ACTION", 1);  
        addIntent.putExtra( "TASK_LIST_ID", lid); 
        addIntent.putExtra( APP_WIDGET_ID, appWidgetId); 
		addIntent.putExtra("AppWidgetType", "AppWidgetType3x4");
		// The request code is the widget id, and FLAG_CANCEL_CURRENT replaces an older matching
		// PendingIntent. Each instance therefore carries its own current list id and widget type.
		PendingIntent pi =
                PendingIntent.getActivity(context, appWidgetId, addIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
             
        views.setOnClickPendingIntent(R.id.iAdd, pi);
   
        // When the user clicks on the title, open the task list
        Intent launchAppIntent = new Intent(context, CloudTask.class);
        launchAppIntent.putExtra( "TASK_LIST_ID", lid);
        launchAppIntent.setAction(APP_WIDGET_OPEN_LIST);
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 

        
        pi =  PendingIntent.getActivity(context, appWidgetId, launchAppIntent,
        						PendingIntent.FLAG_CANCEL_CURRENT);
    	 views.setOnClickPendingIntent(R.id.topPanel, pi);
         
    	 // Every visible task row shares the open-list PendingIntent, so tapping a task opens its
    	 // list.
    	 for (int i = 0; i < 5; i++) {    		
             views.setOnClickPendingIntent(TASK_CONTAINER[i], pi);
         }
      
         // When the user clicks on the sync button, update the appWidget with latest info
         Intent synchIntent = new Intent(context, WidgetProviderNice3x4.class);
         synchIntent.setAction(APP_WIDGET_UPDATE);
         synchIntent.putExtra(APP_WIDGET_ID, appWidgetId);
         // Sent back to this class; onReceive matches the action and rebuilds the widget named by
         // the extra.
         pi =  PendingIntent.getBroadcast(context, appWidgetId, synchIntent,
        	                        	 PendingIntent.FLAG_CANCEL_CURRENT);
         views.setOnClickPendingIntent(R.id.iSync, pi);
         
         // Tapping the list name reopens this size's configuration screen, so the user can switch
         // lists.
         Intent intent = new Intent(context, AppWidgetConfigureNice3x4.class);
         intent.putExtra("appWidgetId", appWidgetId);

        pi = PendingIntent.getActivity(context, appWidgetId, intent,
        PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.tvList, pi);
  
        String extraStr;
        // ctl stays null on the all-lists path, so a generic title is shown there.
        if ( ctl == null)
	     	extraStr = context.getResources().getString(R.string.all_list);
	    else
	    	extraStr = ctl.getTaskList().title;
 

         views.setTextViewText(R.id.tvList,  extraStr); 
         // Sends the finished RemoteViews in one call, replacing what the host displayed for this
         // widget id.
         appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Returns a 2x2 bitmap filled with bgcolor, or null if creating or drawing it throws.
     */
    static public Bitmap getBackground(int bgcolor) {
		Bitmap bitmap;
	    
	    try {
    		bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888); 
    		Canvas canvas = new Canvas(bitmap);
    		canvas.drawColor(bgcolor);
    		
    		return bitmap;
		
	    } catch (Exception e) {
	 		bitmap = null ;
	    }
	    

		return bitmap;
    }
    
}
