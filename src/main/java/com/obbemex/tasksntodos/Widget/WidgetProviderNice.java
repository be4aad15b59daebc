/*
 * Renders a seven-row home-screen task widget and wires its buttons. For each widget id,
 * updateAppWidget reads the list id stored for that widget, queries incomplete tasks, orders them,
 * fills a RemoteViews built from widget4x4 row by row using the parallel view-id arrays below, and
 * pushes it to AppWidgetManager. onUpdate runs that for every id the system passes. onReceive runs
 * it for a single id when the widget's own refresh button sends the APP_WIDGET_UPDATE broadcast.
 * onDeleted removes each deleted widget's stored preference.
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

public class WidgetProviderNice extends AppWidgetProvider {

	private static final String TAG = "ExampleAppWidgetProvider";
	/**
	 * Action placed on the intent that opens CloudTask from the title panel and from every task
	 * row.
	 */
	public static final String APP_WIDGET_OPEN_LIST = "AppWidgetList";
	/**
	 * Broadcast action sent by the refresh button back to this provider; onReceive matches it and
	 * redraws the one widget whose id travels in the APP_WIDGET_ID extra.
	 */
	private static final String APP_WIDGET_UPDATE = "AppWidgetUpdate";
	/**
	 * Extra key carrying the widget id, used on both the refresh broadcast and the add-task
	 * intent.
	 */
	public static final String APP_WIDGET_ID = "WidgetID";

	/**
	 * Each of these arrays holds one view id per row, and index i in every array addresses the
	 * same row; updateAppWidget walks indices 0 to 6, so every array needs seven entries that
	 * match the rows of widget4x4.
	 */
	public static final int[] INDICATOR = new int[] { R.id.ind0, R.id.ind1,
			R.id.ind2, R.id.ind3, R.id.ind4,R.id.ind5, R.id.ind6 };
	public static final int[] TITLE = new int[] { R.id.title0, R.id.title1,
			R.id.title2, R.id.title3, R.id.title4,R.id.title5,R.id.title6 };
	public static final int[] NOTES = new int[] { R.id.notes0, R.id.notes1,
			R.id.notes2, R.id.notes3,R.id.notes4, R.id.notes5, R.id.notes6 };
	public static final int[] DATE_DT = new int[] { R.id.tvDate0, R.id.tvDate1,
			R.id.tvDate2, R.id.tvDate3,R.id.tvDate4,R.id.tvDate5, R.id.tvDate6};
	public static final int[] DATE_DAY = new int[] { R.id.tvDay0, R.id.tvDay1,
			R.id.tvDay2, R.id.tvDay3,R.id.tvDay4,R.id.tvDay5, R.id.tvDay6 };
	public static final int[] DATE_CONTAINER = new int[] { R.id.date0,
			R.id.date1, R.id.date2, R.id.date3, R.id.date4,R.id.date5,R.id.date6 };
	public static final int[] TASK_CONTAINER = new int[] { R.id.ll0, R.id.ll1,
			R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6 };
	public static final int[] TASK_BG = new int[] { R.id.bg0, R.id.bg1,
			R.id.bg2, R.id.bg3, R.id.bg4, R.id.bg5, R.id.bg6 };
	public static final int[] TASK_PRI = new int[] { R.id.ivPri0, R.id.ivPri1,
			R.id.ivPri2, R.id.ivPri3, R.id.ivPri4,R.id.ivPri5, R.id.ivPri6 };

	/**
	 * Redraws each widget id the system reports; an empty array does nothing.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Refresh broadcasts are handled here before the call to super, which still runs for every
	 * intent so the standard widget broadcasts reach onUpdate and onDeleted.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(APP_WIDGET_UPDATE)) {

			// Bundle.getInt returns 0 when the extra is absent, so the redraw would then target
			// widget id 0.
			int appID = intent.getExtras().getInt(APP_WIDGET_ID);

			String message = context.getResources().getString(
					R.string.widget_refresh);

			Toast.makeText(context, message, Toast.LENGTH_LONG).show();

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			updateAppWidget(context, appWidgetManager, appID);
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// When the user deletes the widget, delete the preference
		// associated with it.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			AppWidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
		}

	}

	/**
	 * Builds a fresh RemoteViews on every call, so anything not set below shows the layout's
	 * default rather than the widget's previous state.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		DAO dao = new DAO(context, MyApplication.getDB());

		int listID = AppWidgetConfigure.loadIntPref(context, appWidgetId);

		// No stored list: show all lists
		if (listID == -1) {
			// -2 is the value both the query and the branch below treat as all lists; keeping it
			// in listID also passes it on to the add and open-list intents.
			listID = -2;
		}

		List<CTask> clist;

		CTaskList taskList = null;
		Criterion criterion = new Criterion(context, false);

		// Both branches build the same incomplete-only, default-sorted criterion; only the
		// single-list branch also loads its CTaskList, and taskList staying null is what later
		// selects the all-lists label.
		if (listID != -2) {
			criterion.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			criterion.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			clist = dao.getTaskByCriteria(criterion, listID);

			taskList = dao.getTaskListById(listID);

		} else {
			criterion.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
			criterion.setSortType(Criterion.SORTTYPE.BYDEFAULT);
			clist = dao.getTaskByCriteria(criterion, listID);
		}

		// Collections.sort is stable, so the three passes compose: the last comparator sets the
		// primary order and earlier passes break its ties. Tasks end up grouped by
		// UrgentComparator, then by due date ascending, then by priority descending, so two tasks
		// in the same urgency group with the same due date show the higher priority first.
		Collections.sort(clist, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
		Collections.sort(clist, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
		Collections.sort(clist, new TaskComparator.UrgentComparator());

		// One white bitmap is shared by every row's background; it is null if getBackground
		// failed.
		Bitmap white = getBackground(Color.WHITE);
		PrettyTime p = new PrettyTime();
		
		// Midnight of today becomes PrettyTime's reference, so relative phrases count from the
		// start of the day rather than from the current moment.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		p.setReference(cal.getTime());
		
		String due = context.getResources().getString(R.string.due);

		String today = context.getResources().getString(R.string.today);
		String tomorrow = context.getResources().getString(R.string.tomorrow);

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget4x4);

		// Indexed directly by priLvl, so priLvl must lie in 0 to 3; level 0 takes the branch that
		// sets no icon, so slot 0 is never read.
		int[] pri_res = { R.drawable.ic_priority_lo, R.drawable.ic_priority_lo,
				R.drawable.ic_priority_med, R.drawable.ic_priority_hi };
		CTask ct;

		// Row i shows the i-th sorted task; rows past the list's size are hidden, so an empty list
		// hides all seven.
		for (int i = 0; i < 7; i++) {

			if (i < clist.size()) {
				// setup Title

				ct = clist.get(i);

				views.setTextViewText(TITLE[i], ct.getTask().title);

				if (ct.getTask().notes != null) {
					views.setTextViewText(NOTES[i], ct.getTask().notes);

				} else {
					views.setTextViewText(NOTES[i], "");
				}

				views.setViewVisibility(TASK_CONTAINER[i], View.VISIBLE);
				views.setImageViewBitmap(TASK_BG[i], white);
				if (ct.priLvl != 0) {
					views.setImageViewResource(TASK_PRI[i], pri_res[ct.priLvl]);
				} else {
					// Resource id 0 leaves the priority image empty for a task with no priority
					// level.
					views.setImageViewResource(TASK_PRI[i], 0);
				}

				// The indicator comes from the first matching bucket: overdue (which also swaps
				// the background), today or tomorrow sharing one icon, next seven days, next
				// thirty days, later; if none match, the indicator keeps the layout default.
				if (ct.getTask().due != null) {

					views.setViewVisibility(DATE_CONTAINER[i], View.VISIBLE);

					Date dueDate = DateUtil.parseRFC3339(ct.getTask().due);

					if (DateUtil.isOverdue(dueDate)) {

						views.setImageViewResource(TASK_BG[i],
								R.drawable.task_item_overdue_background);

						views.setImageViewResource(INDICATOR[i],
								R.drawable.widget_task_item_overdue);

					} else if (DateUtil.isToday(dueDate)
							|| DateUtil.isTomorrow(dueDate)) {

						views.setImageViewResource(INDICATOR[i],
								R.drawable.widget_task_item_today);

					} else if (DateUtil.isNextSevenDays(dueDate)) {

						views.setImageViewResource(INDICATOR[i],
								R.drawable.widget_task_item_next7days);

					} else if (DateUtil.isNextThirtyDays(dueDate)) {

						views.setImageViewResource(INDICATOR[i],
								R.drawable.widget_task_item_next30days);

					} else if (DateUtil.isLater(dueDate)) {
						views.setImageViewResource(INDICATOR[i],
								R.drawable.widget_task_item_later);
					}

					// Notes count as empty when null or whitespace only; only then is the notes
					// text set earlier overwritten with due text.
					boolean isNotesEmpty = false;

					if (ct.getTask().notes != null) {
						if (ct.getTask().notes.trim().length() == 0) {
							isNotesEmpty = true;
						}
					} else {
						isNotesEmpty = true;
					}

					// Without notes, show the due date in the notes line
					if (isNotesEmpty) {

						if (DateUtil.isToday(dueDate)) {
							views.setTextViewText(NOTES[i], due + " " + today);

						} else if (DateUtil.isTomorrow(dueDate)) {
							views.setTextViewText(NOTES[i], due + " "
									+ tomorrow);
						} else {
							// Dates other than today and tomorrow get the due string followed by
							// PrettyTime's relative phrase measured from midnight today.
							views.setTextViewText(NOTES[i], due + " "
									+ p.format(dueDate));
						}
					}

					// Weekday and short date are filled only when parsing yielded a date;
					// Date.getDay gives 0 for Sunday through 6 for Saturday, and "d-MMM" prints 5
					// March as "5-Mar" in an English locale.
					if (dueDate != null) {

						String mDay = DateUtil.getDayInEnglish(dueDate.getDay());

						views.setTextViewText(DATE_DAY[i], mDay);

						SimpleDateFormat date = new SimpleDateFormat("d-MMM");

						views.setTextViewText(DATE_DT[i], date.format(dueDate));
					}
				} else {

					// Without a due date the date block is removed from the row's layout and the
					// no-date indicator is shown.
					views.setViewVisibility(DATE_CONTAINER[i], View.GONE);
					views.setImageViewResource(INDICATOR[i],
							R.drawable.widget_task_item_no_duedate);
				}

				// Applied last, so an urgent task's indicator and background replace whatever the
				// due-date checks set, overdue included.
				if (ct.priority) {
					views.setImageViewResource(INDICATOR[i],
							R.drawable.widget_task_item_urgent);
					views.setImageViewResource(TASK_BG[i],
							R.drawable.task_item_urgent_background);

				}

			} else {
				// Unused rows still get the white background before being hidden.
				views.setImageViewBitmap(TASK_BG[i], white);

				views.setViewVisibility(TASK_CONTAINER[i], View.GONE);
			}
		}

		// The total counts every fetched task, not only the seven rows shown.
		views.setTextViewText(R.id.taskTotal,
				context.getString(R.string.total_task, clist.size()));

		Intent intent = new Intent(context, TaskAddFragmentActivity.class);
		intent.putExtra("TASK_ACTION", 1);
		intent.putExtra("TASK_LIST_ID", listID);
		intent.putExtra(APP_WIDGET_ID, appWidgetId);
		intent.putExtra("AppWidgetType", "AppWidgetType4x4");
		// Each PendingIntent uses the widget id as request code, and FLAG_CANCEL_CURRENT cancels
		// any earlier matching one, so extras such as the list id stay current for each widget.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.iAdd, pendingIntent);

		// Open task list when tap title panel
		intent = new Intent(context, CloudTask.class);
		intent.putExtra("TASK_LIST_ID", listID);

		intent.setAction(APP_WIDGET_OPEN_LIST);
		// This same PendingIntent is reused for the title panel and all seven rows, so tapping any
		// task opens the list rather than that single task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		views.setOnClickPendingIntent(R.id.topPanel, pendingIntent);

		for (int i = 0, N = TASK_CONTAINER.length; i < N; i++) {
			views.setOnClickPendingIntent(TASK_CONTAINER[i], pendingIntent);
		}

		// Refresh button
		intent = new Intent(context, WidgetProviderNice.class);
		// Targets this provider explicitly, so the broadcast lands in onReceive and redraws just
		// this widget.
		intent.setAction(APP_WIDGET_UPDATE);
		intent.putExtra(APP_WIDGET_ID, appWidgetId);
		pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		views.setOnClickPendingIntent(R.id.iSync, pendingIntent);

		// Open the widget configuration when tapping the list name
		Intent configIntent = new Intent(context, AppWidgetConfigureNice.class);
		// "appWidgetId" is the same key as AppWidgetManager.EXTRA_APPWIDGET_ID.
		configIntent.putExtra("appWidgetId", appWidgetId);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId,
				configIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		views.setOnClickPendingIntent(R.id.tvList, pendingIntent);

		String extraStr = null;

		// taskList is null in the all-lists case, so that label comes from resources; otherwise
		// the list's own title is shown.
		if (taskList == null) {
			extraStr = context.getResources().getString(R.string.all_list);
		} else {
			extraStr = taskList.getTaskList().title;
		}

		views.setTextViewText(R.id.tvList, extraStr);

		// Tell the AppWidgetManager to perform an update on the current
		// app widget
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	/**
	 * Returns a 2x2 ARGB_8888 bitmap filled with bgcolor, or null if creation or drawing throws;
	 * updateAppWidget passes the result to setImageViewBitmap without checking it.
	 */
	public static Bitmap getBackground(int bgcolor) {

		Bitmap bitmap = null;

		try {

			bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			c.drawColor(bgcolor);

		} catch (Exception e) {
			bitmap = null;
		}

		return bitmap;
	}

}
