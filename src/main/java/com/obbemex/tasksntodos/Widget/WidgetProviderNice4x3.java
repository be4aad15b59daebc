/*
 * Renders a home-screen widget that shows up to seven incomplete tasks, taken from one stored list
 * or from all lists, styled by due date, priority and urgency. The system's onUpdate and the
 * widget's own refresh broadcast, handled in onReceive, both call updateAppWidget. That method
 * loads the list id that AppWidgetConfigure saved for the widget, queries and sorts the tasks,
 * fills seven fixed rows addressed through parallel view-id arrays, and wires the click intents
 * for adding, opening the list, refreshing and reconfiguring. onDeleted removes the stored
 * preference for each deleted widget, and getBackground supplies the plain row bitmap.
 */
package com.obbemex.tasksntodos.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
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

public class WidgetProviderNice4x3 extends AppWidgetProvider {
	private static final String TAG = "ExampleAppWidgetProvider";
	/**
	 * Action of the refresh broadcast: updateAppWidget puts it on the iSync intent, and onReceive
	 * matches it to rebuild the widget.
	 */
	private static final String APP_WIDGET_UPDATE = "AppWidgetUpdate";
	/**
	 * Action set on the intent that opens CloudTask from the header or from any task row.
	 */
	public static final String APP_WIDGET_OPEN_LIST = "AppWidgetList";
	/**
	 * Extra key holding the widget id on the add and refresh intents; onReceive reads the id back
	 * under this key.
	 */
	public static final String APP_WIDGET_ID = "WidgetID";
	/**
	 * Row-slot arrays: index i of every one of these parallel arrays names a view in row i, so
	 * each array must keep seven entries in the same order, matching the 0..6 loop in
	 * updateAppWidget.
	 */
	public static final int[] INDICATOR = new int[] {
		R.id.ind0,
		R.id.ind1,
		R.id.ind2,
		R.id.ind3,
		R.id.ind4,
		R.id.ind5,
		R.id.ind6,
		};
	public static final int[] TITLE = new int[] {
		R.id.title0,
		R.id.title1,
		R.id.title2,
		R.id.title3,
		R.id.title4,
		R.id.title5,
		R.id.title6,
		};
	public static final int[] NOTES = new int[] {
		R.id.notes0,
		R.id.notes1,
		R.id.notes2,
		R.id.notes3,
		R.id.notes4,
		R.id.notes5,
		R.id.notes6,
		};
	public static final int[] DATE_DT = new int[] {
		R.id.tvDate0,
		R.id.tvDate1,
		R.id.tvDate2,
		R.id.tvDate3,
		R.id.tvDate4,
		R.id.tvDate5,
		R.id.tvDate6,
		};
	public static final int[] DATE_DAY = new int[] {
		R.id.tvDay0,
		R.id.tvDay1,
		R.id.tvDay2,
		R.id.tvDay3,
		R.id.tvDay4,
		R.id.tvDay5,
		R.id.tvDay6,
		};
	public static final int[] DATE_CONTAINER = new int[] {
		R.id.date0,
		R.id.date1,
		R.id.date2,
		R.id.date3,
		R.id.date4,
		R.id.date5,
		R.id.date6,
		};
	public static final int[] TASK_CONTAINER = new int[] {
		R.id.ll0,
		R.id.ll1,
		R.id.ll2,
		R.id.ll3,
		R.id.ll4,
		R.id.ll5,
		R.id.ll6,
		};
	/**
	 * Per-row background image; it is reset to the white bitmap on each update and may then be
	 * replaced by the overdue or urgent drawable.
	 */
	public static final int[] TASK_BG = new int[] {
		R.id.bg0,
		R.id.bg1,
		R.id.bg2,
		R.id.bg3,
		R.id.bg4,
		R.id.bg5,
		R.id.bg6,
		};
	public static final int[] TASK_PRI = new int[] {
		R.id.ivPri0,
		R.id.ivPri1,
		R.id.ivPri2,
		R.id.ivPri3,
		R.id.ivPri4,
		R.id.ivPri5,
		R.id.ivPri6,
		};
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Each widget id is rebuilt on its own, so instances showing different lists stay
		// independent.
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent){
		// Only the refresh broadcast gets extra handling here; every intent still goes on to
		// super, so the standard update and delete broadcasts reach onUpdate and onDeleted.
		if(intent.getAction().equals(APP_WIDGET_UPDATE)){
			// The id was put here by updateAppWidget on the iSync intent; getInt yields 0 if the
			// extra is absent.
			int appWidgetId = intent.getExtras().getInt(APP_WIDGET_ID);		
			String message = context.getResources().getString(R.string.widget_refresh);
			Toast.makeText(context,
					message, Toast.LENGTH_LONG).show();	
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}	

		super.onReceive(context, intent);

	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// When the user deletes the widget, delete the preference associated
		// with it.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			AppWidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
		}
	}

	/**
	 * Builds the complete RemoteViews for one widget and pushes it in a single updateAppWidget
	 * call, so every row and click target is set again on each run.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {	
		DAO dao = new DAO(context, MyApplication.getDB());
		int lid = AppWidgetConfigure.loadIntPref(context, appWidgetId);
		// No stored list: fall back to the all-lists id (-2)
		if(lid == -1){
			lid = -2;
		}
		//Collect Task List for Widget
		List<CTask> clist;			
		Criterion cr= new Criterion(context,false);
		CTaskList ctl = null;
		// Both branches apply the same filter and sort. Only a specific list also loads its
		// CTaskList, so the header can show its title; for -2, ctl stays null and the header shows
		// the all-lists label.
		if(lid != -2){
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			clist= dao.getTaskByCriteria(cr, lid);
			ctl = dao.getTaskListById(lid);
		}else{
			cr.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			clist= dao.getTaskByCriteria(cr, lid);
		}
		// Collections.sort is stable, so the last sort is the primary key: urgency first, then
		// ascending due date, then descending priority. For example, two urgent tasks with the
		// same due date end up with the higher priority first.
		Collections.sort(clist, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
		Collections.sort(clist, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
		Collections.sort(clist, new TaskComparator.UrgentComparator());

		// One 2x2 bitmap is shared by every row as its default background.
		Bitmap white = getBackground(Color.WHITE);

		PrettyTime pt = new PrettyTime();

		// Midnight today is used as the PrettyTime reference, so relative due text counts from the
		// start of the day rather than from the current moment.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0); 
		cal.set(Calendar.MINUTE, 0);  
		cal.set(Calendar.SECOND, 0); 
		cal.set(Calendar.MILLISECOND, 0);
		pt.setReference(cal.getTime());
		String due = context.getResources().getString(R.string.due);
		String today = context.getResources().getString(R.string.today);
		String tomorrow = context.getResources().getString(R.string.tomorrow);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget4x4);	

		int priority[] = new int[4];
		priority[0] = R.drawable.ic_priority_lo;
		priority[1] = R.drawable.ic_priority_lo;
		priority[2] = R.drawable.ic_priority_med;
		priority[3] = R.drawable.ic_priority_hi;	

		// Seven fixed slots: rows past clist.size() are hidden, and tasks beyond the seventh are
		// not shown but are still counted in the total.
		for(int i = 0; i < 7; i++){
			if(i < clist.size()){
				CTask ct = clist.get(i);
				views.setTextViewText(TITLE[i], ct.getTask().title);

				if(ct.getTask().notes != null){
					views.setTextViewText(NOTES[i], ct.getTask().notes);
				}else
					views.setTextViewText(NOTES[i], "");

				// The row is made visible explicitly because an earlier update with fewer tasks
				// may have set it to GONE.
				views.setViewVisibility(TASK_CONTAINER[i], View.VISIBLE);
				// Resetting to white first keeps a row that was overdue or urgent before from
				// keeping that background; later branches may override it.
				views.setImageViewBitmap(TASK_BG[i], white);
				if(ct.priLvl!=0){
					// priLvl indexes the four-entry priority table, so it must stay within 0..3.
					// Level 0 clears the icon (the host reuses the row's views).
					views.setImageViewResource(TASK_PRI[i], priority[ct.priLvl]);
					Log.d("WIDGET", "priority set");
				} else {
					views.setImageViewResource(TASK_PRI[i], 0);
				}					

				if(ct.getTask().due!=null){ //Task has DUE

					views.setViewVisibility(DATE_CONTAINER[i], View.VISIBLE);

					Date d = DateUtil.parseRFC3339(ct.getTask().due);

					// Checks run from nearest to farthest, and today and tomorrow share one
					// indicator. If none matches, INDICATOR[i] keeps whatever image it had before.
					if(DateUtil.isOverdue(d)){
						views.setImageViewResource(TASK_BG[i], R.drawable.task_item_overdue_background);
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_overdue);
					}else if(DateUtil.isToday(d) || DateUtil.isTomorrow(d)){
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_today);
					}else if(DateUtil.isNextSevenDays(d)){
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_next7days);
					}else if(DateUtil.isNextThirtyDays(d)){
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_next30days);
					}else if(DateUtil.isLater(d)){
						views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_later);
					}	

					// The notes line is reused for due text only when notes are null or blank;
					// notes of "  " count as empty and show, for example, the due string followed
					// by the today string.
					boolean isNotesEmpty = false;
					if(ct.getTask().notes !=null){
						if(ct.getTask().notes.trim().length()==0)
							isNotesEmpty = true;
					}else
						isNotesEmpty = true;

					if(isNotesEmpty){
						if(DateUtil.isToday(d)){
							views.setTextViewText(NOTES[i], due + " " + today);
						}else if(DateUtil.isTomorrow(d)){
							views.setTextViewText(NOTES[i], due + " " + tomorrow);
						}else{
							views.setTextViewText(NOTES[i], due + " " + pt.format(d));
						}
					}
					 
					if(d != null){ 
						// Date.getDay returns the weekday as 0 (Sunday) through 6 (Saturday),
						// which is then turned into a label.
						String mDay = DateUtil.getDayInEnglish(d.getDay());
						views.setTextViewText(DATE_DAY[i],  mDay);
						// "d-MMM" gives the day without padding and a short month name in the
						// default locale, such as 5-Mar.
						views.setTextViewText(DATE_DT[i], new SimpleDateFormat("d-MMM").format(d));
					}

				}else{ //No Due
					// With no due date, the date box is removed from the layout and the row gets
					// the no-due-date indicator.
					views.setViewVisibility(DATE_CONTAINER[i], View.GONE);
					views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_no_duedate);
				}
				// The urgent flag is applied last, so it overrides both the date indicator and the
				// overdue background.
				if(ct.priority){
					views.setImageViewResource(INDICATOR[i], R.drawable.widget_task_item_urgent);
					views.setImageViewResource(TASK_BG[i], R.drawable.task_item_urgent_background);	
				}
			}else{
				views.setImageViewBitmap(TASK_BG[i],white);
				views.setViewVisibility(TASK_CONTAINER[i], View.GONE);
			}
		}		
		// The total counts every fetched task, not just the seven shown.
		views.setTextViewText(R.id.taskTotal,  context.getString(R.string.total_task, clist.size()));
		//Add click 
		Intent i = new Intent(context, TaskAddFragmentActivity.class);
		i.putExtra("TASK_ACTION", 1);
		i.putExtra("TASK_LIST_ID", lid);
		i.putExtra(APP_WIDGET_ID, appWidgetId);
		i.putExtra("AppWidgetType", "AppWidgetType4x3");
		// Using appWidgetId as the request code keeps each widget's PendingIntent separate;
		// FLAG_CANCEL_CURRENT replaces the earlier one so new extras, such as a changed list id,
		// take effect.
		PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, i,
				PendingIntent.FLAG_CANCEL_CURRENT);			
		views.setOnClickPendingIntent(R.id.iAdd, pi);

		Intent cloudIntent = new Intent(context, CloudTask.class);
		cloudIntent.putExtra("TASK_LIST_ID", lid);
		cloudIntent.setAction(APP_WIDGET_OPEN_LIST);
		cloudIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Same request code as the add intent, but a different target class, so the two
		// PendingIntents do not collide.
		pi = PendingIntent.getActivity(context, appWidgetId, cloudIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.topPanel, pi);

		// Every row opens the whole list in CloudTask, not the particular task.
		for(int j = 0; j < 7; j++)
			views.setOnClickPendingIntent(TASK_CONTAINER[j], pi);

		Intent updateIntent = new Intent(context, WidgetProviderNice4x3.class);

		//Even with matching requestCodes, if another PendingIntent (or an identical one) 
		//has already been registered, and the provided Intent filters out the action,
		//component and/or categories, a new PendingIntent will not be created. 
		//Therefore it is important to ensure that any Intents used with PendingIntents
		//are distinct using one of these Intent filters.
		//From onUpdate, no problem in this case. But, from other point, onReceive, etc,
		// have to set action or etc  
		updateIntent.setAction(APP_WIDGET_UPDATE);
		updateIntent.putExtra(APP_WIDGET_ID, appWidgetId);
		pi = PendingIntent.getBroadcast(context, appWidgetId, updateIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);			
		views.setOnClickPendingIntent(R.id.iSync, pi);

		Intent configureIntent = new Intent(context, AppWidgetConfigureNice4x3.class);
		// "appWidgetId" is the string value of AppWidgetManager.EXTRA_APPWIDGET_ID, the key a
		// configure activity reads.
		configureIntent.putExtra("appWidgetId", appWidgetId);		
		pi = PendingIntent.getActivity(context, appWidgetId, configureIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);			
		views.setOnClickPendingIntent(R.id.tvList, pi);		
		
		String extraStr;
		if(ctl == null)
			extraStr = context.getResources().getString(R.string.all_list);
		else
			extraStr = ctl.getTaskList().title;
		views.setTextViewText(R.id.tvList, extraStr);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Returns a 2x2 ARGB_8888 bitmap filled with bgcolor, or null if creating or drawing it
	 * throws.
	 */
	public static Bitmap getBackground(int bgcolor) {

		Bitmap bitmap;
		try{
			bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap); 
			canvas.drawColor(bgcolor);
		}catch(Exception e){
			return null;
		}
		
		return bitmap;
	}
}
