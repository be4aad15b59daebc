package com.obbemex.tasksntodos.HCWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.TaskComparator;
import com.obbemex.tasksntodos.Widget.AppWidgetConfigure;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Supplies the row views for one widget's task collection. onCreate and onDataSetChanged both
 * replace ctasks with the incomplete tasks of the list saved for this widget, where -1 becomes -2
 * for all lists. Each load ends with three stable sorts, so UrgentComparator sets the final order,
 * DateComparator breaks its ties and PriorityComparator breaks the rest. getCount and getViewAt
 * only read ctasks. getViewAt builds a row from the layout, indicator icons, a date block and a
 * coloured indicator.
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
	private int mAppWidgetId;
	/**
	 * Replaced as a whole on each load, so row positions are valid only until the next
	 * onDataSetChanged.
	 */
	private List<CTask> ctasks;
	
	/**
	 * Indexed directly by priLvl: levels 0 and 1 share the low icon, 2 is medium and 3 is high.
	 */
	private int[] pri_res = { R.drawable.ic_priority_lo,
			R.drawable.ic_priority_lo,
			R.drawable.ic_priority_med,
			R.drawable.ic_priority_hi };
	
	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// TaskWidgetProvider builds this intent and folds its extras into the data URI, so each
		// widget id gets its own factory.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		DAO dh = new DAO(mContext, MyApplication.getDB());
		// -1 means no saved choice and is turned into -2, the all-lists id used by the settings
		// screen.
		int lid = AppWidgetConfigure.loadIntPref(mContext, mAppWidgetId);
		if(lid == -1)
			lid = -2;
		Criterion cr = new Criterion(mContext, false);
        
		// Both branches set the same filter and sort and pass lid through unchanged.
		if(lid != -2){
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			ctasks = dh.getTaskByCriteria(cr, lid);
		}else{
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			ctasks = dh.getTaskByCriteria(cr, lid);
			
		}

		// Collections.sort is stable, so the last pass decides the order. If UrgentComparator
		// ranks two tasks equal, the one due earlier stays first, as the date pass left them.
		Collections.sort(ctasks, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
		Collections.sort(ctasks, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
		Collections.sort(ctasks, new TaskComparator.UrgentComparator());		
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return ctasks.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// position runs from 0 to getCount() - 1.
		CTask task = ctasks.get(position);
		String dt = task.getTask().due;
		String completed = task.getTask().completed;
		
		int layId = R.layout.task_item_hc_dark2;
		// A completed status selects the strike-through layout, one of the two types counted by
		// getViewTypeCount.
		if(task.getTask().status.equals(CTask.CONST_COMPLETED))
			layId = R.layout.task_item_hc_dark_strike;
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), layId);

        rv.setTextViewText(R.id.tvTitle, task.getTask().title);
        
     // task indicators           
        if(task.reminderTime > 0)
        	rv.setViewVisibility(R.id.iAlarm, View.VISIBLE);
       
        if(task.masterId > 0)
        	rv.setViewVisibility(R.id.iRepeat, View.VISIBLE);
       
        if(task.getTask().notes != null)
        	rv.setViewVisibility(R.id.iNote, View.VISIBLE);
        
        if(task.priority){
        	rv.setViewVisibility(R.id.iUrgent, View.VISIBLE);
        }
        
        if(task.priLvl != 0){
        	rv.setViewVisibility(R.id.iPri, View.VISIBLE);
        	// The icon is picked by priLvl, e.g. priLvl 2 gives the medium drawable.
        	rv.setImageViewResource(R.id.iPri, pri_res[task.priLvl]);
        }
        
        
	// if completed date is available, show date indicator
        if(completed != null){
        	
        	rv.setViewVisibility(R.id.date, View.VISIBLE);
        	
        	Date completedDate = DateUtil.parseRFC3339(completed);
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(completedDate);
        	String mYear = String.valueOf(cal.get(Calendar.YEAR));
        	rv.setTextViewText(R.id.tvDate, 
			new SimpleDateFormat("d-MMM").format(completedDate));
        	rv.setTextViewText(R.id.tvDay, mYear);
        	
        	// indicator
            Date dueDate = task.getDueDate();
            
            if(dueDate != null){

                // The first matching test wins, and today and tomorrow share the same drawable. A
                // due date that passes no test leaves the layout's default image.
                if(DateUtil.isOverdue(dueDate)){
                	rv.setImageViewResource(R.id.ind,
            				R.drawable.widget_task_item_overdue);

            	}else if(DateUtil.isToday(dueDate)){
            		
            		rv.setImageViewResource(R.id.ind,
            				R.drawable.widget_task_item_today);
            			
            	}else if(DateUtil.isTomorrow(dueDate)){
            		
            		rv.setImageViewResource(R.id.ind,
            				R.drawable.widget_task_item_today);
            		
            	}else if(DateUtil.isNextSevenDays(dueDate)){
            		
            		rv.setImageViewResource(R.id.ind,
            				R.drawable.widget_task_item_next7days);
            			
            			
            	}else if(DateUtil.isNextThirtyDays(dueDate)){
            		
            		rv.setImageViewResource(R.id.ind,
            				R.drawable.widget_task_item_next30days);
            		
            	}else if (DateUtil.isLater(dueDate)){
            		
            		rv.setImageViewResource(R.id.ind,
            				R.drawable.widget_task_item_later);
            		
            	}
            }
        	
        }else if (dt != null) {// if due date available, show date indicator
        	
        	rv.setViewVisibility(R.id.date, View.VISIBLE);
        	
        	Date dueDate = task.getDueDate();
        	
        	// tvDay gets a weekday name from Date.getDay, which counts from 0 for Sunday.
        	String mDay = DateUtil.getDayInEnglish(dueDate.getDay());
        	
        	Calendar cal = Calendar.getInstance();
        	cal.setTime(dueDate);
        	String mYear = String.valueOf(cal.get(Calendar.YEAR));
        	rv.setTextViewText(R.id.tvDay, mDay);
        	rv.setTextViewText(R.id.tvDate, 
			new SimpleDateFormat("d-MMM").format(dueDate));
        	
          	if(DateUtil.isOverdue(dueDate)){
            	rv.setImageViewResource(R.id.ind,
        				R.drawable.widget_task_item_overdue);

        	}else if(DateUtil.isToday(dueDate)){
        		
        		rv.setImageViewResource(R.id.ind,
        				R.drawable.widget_task_item_today);
        			
        	}else if(DateUtil.isTomorrow(dueDate)){
        		
        		rv.setImageViewResource(R.id.ind,
        				R.drawable.widget_task_item_today);
        		
        	}else if(DateUtil.isNextSevenDays(dueDate)){
        		
        		rv.setImageViewResource(R.id.ind,
        				R.drawable.widget_task_item_next7days);
        			
        			
        	}else if(DateUtil.isNextThirtyDays(dueDate)){
        		
        		rv.setImageViewResource(R.id.ind,
        				R.drawable.widget_task_item_next30days);
        		
        	}else if (DateUtil.isLater(dueDate)){
        		
        		rv.setImageViewResource(R.id.ind,
        				R.drawable.widget_task_item_later);
        		
        	}
          	
        }else if(dt == null){
        	
        	// Without a due date, the no-date indicator is shown and the date block is hidden but
        	// keeps its space.
        	rv.setImageViewResource(R.id.ind, R.drawable.widget_task_item_no_duedate);
        	rv.setViewVisibility(R.id.date, View.INVISIBLE);
        	
        }
        
        // urgent
        if(task.priority){
        	rv.setImageViewResource(R.id.ind,
    				R.drawable.widget_task_item_urgent);
        }

		// Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view in TaskWidgetProvider.
        Intent fillInIntent = new Intent();
        Bundle extras = new Bundle();
        // The extras are empty, so a row click fires the template from updateAppWidget unchanged,
        // opening CloudTask on this widget's list.
        fillInIntent.putExtras(extras);
	    
        rv.setOnClickFillInIntent(R.id.rowBody, fillInIntent);
		
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions in ctasks.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// The host calls this after notifyAppWidgetViewDataChanged, which the refresh button or
		// the settings screen triggers through an APP_WIDGET_UPDATE broadcast. It repeats the load
		// done in onCreate.
		DAO dh = new DAO(mContext, MyApplication.getDB());
		int lid = AppWidgetConfigure.loadIntPref(mContext, mAppWidgetId);
		if(lid == -1)
			lid = -2;
		Criterion cr = new Criterion(mContext, false);
        
		if(lid != -2){
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			ctasks = dh.getTaskByCriteria(cr, lid);
		}else{
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			ctasks = dh.getTaskByCriteria(cr, lid);
		}

		Collections.sort(ctasks, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
		Collections.sort(ctasks, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
		Collections.sort(ctasks, new TaskComparator.UrgentComparator());		
	}
}
