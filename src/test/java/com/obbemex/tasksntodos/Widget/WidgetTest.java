/*
 * Tests every home-screen widget provider against Robolectric's AppWidgetManager. Setup clicks
 * through the first-run dialogs, finds the Work list's id, and adds four tasks to it. place()
 * creates a widget from its provider xml and runs its configure activity, and checks then read the
 * drawn views through the shadow manager. buttons() drives the actions most widgets share and ends
 * by deleting the widget. closeApp() runs the refresh service the app starts on exit, because
 * Robolectric only records started services.
 */
package com.obbemex.tasksntodos.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskAddFragmentActivity;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.HCWidget.TaskWidgetProvider;
import com.obbemex.tasksntodos.HCWidget.TaskWidgetService;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Service.WidgetUpdateService;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.Calendar;

/**
 * The home-screen widgets as a launcher meets them: Robolectric's AppWidgetManager is the host,
 * each provider's xml (from its manifest entry) gives the first layout and the configure
 * activity, and the list "Work" holds Urgent (urgent), Late (due yesterday), Soon (due tomorrow,
 * high priority) and Plain.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The Android resource namespace, needed to read attributes from the provider xml.
	 */
	static final String NS = "http://schemas.android.com/apk/res/android";
	final Context ctx = Host.context();
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	ShadowAppWidgetManager awm;
	ActivityController<Activity> main;
	/**
	 * Set in setup by matching the list's localized title, so it does not depend on the order of
	 * the lists.
	 */
	int work;

	@Before
	public void firstRunAndTasks() throws Exception {
		main = Host.launch();
		// Accept, Sync disabled, the lite build's limitation screen, what's new
		for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE }) {
			// Each button goes to whichever dialog is latest, so the array must follow the order
			// in which the dialogs appear.
			ShadowAlertDialog.getLatestAlertDialog().getButton(b).performClick();
			Host.idle();
		}
		for (CTaskList l : CloudTask.dh.getAllList())
			if (l.getTaskList().title.equals(ctx.getString(R.string.list_work))) work = l.id;
		// The insertion order differs from the order the widgets must show (Urgent, Late, Soon,
		// Plain), so any ordering seen comes from the widgets themselves.
		add("Plain", null, 0, false);
		add("Soon", 1, 3, false);
		add("Late", -1, 0, false);
		add("Urgent", null, 0, true);
		awm = shadowOf(AppWidgetManager.getInstance(ctx));
	}

	/**
	 * Inserts a task that needs action into Work. days is null for no due date, otherwise an
	 * offset from today such as -1 for yesterday; priLvl 3 is what the tests expect shown as high
	 * priority, and urgent sets the priority flag.
	 */
	void add(String title, Integer days, int priLvl, boolean urgent) {
		CTask ct = new CTask();
		ct.setTask(new Task());
		ct.getTask().title = title;
		ct.getTask().status = CTask.CONST_NEEDSACTION;
		if (days != null) {
			Calendar c = Calendar.getInstance();
			// Noon keeps the due date on the intended day after conversion to UTC, for zone
			// offsets under twelve hours.
			c.set(Calendar.HOUR_OF_DAY, 12);
			c.add(Calendar.DATE, days);
			ct.getTask().due = DateUtil.DateToRFC3339Zulu(c.getTime());
		}
		ct.lid = work;
		ct.status = DAO.STATUS_MODIFIED;
		ct.priLvl = priLvl;
		ct.priority = urgent;
		CloudTask.dh.addTask(ct);
	}

	/**
	 * Reads the xml id from the meta-data on the provider's receiver entry and returns a parser on
	 * the root element, so its attributes can be read at once.
	 */
	XmlResourceParser providerXml(Class<?> provider) throws Exception {
		int xml = ctx.getPackageManager().getReceiverInfo(new ComponentName(ctx, provider),
				PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		XmlResourceParser x = ctx.getResources().getXml(xml);
		while (x.next() != XmlPullParser.START_TAG) ;
		return x;
	}

	/** The launcher places the widget with its first layout, then runs its configure activity picking Work. */
	int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		XmlResourceParser x = providerXml(provider);
		// The initial layout is read as a resource id (0 if absent), and createWidget draws it as
		// a launcher would before any update.
		int id = awm.createWidget(provider, x.getAttributeResourceValue(NS, "initialLayout", 0));
		String conf = x.getAttributeValue(NS, "configure");
		// A provider without a configure attribute keeps its first drawing; position 2 picks Work.
		if (conf != null)
			configure(new Intent().setClassName(ctx, conf).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), 2);
		// After configuring, the widget must still show its initial layout; the class name serves
		// as the failure message.
		assertEquals(provider.getSimpleName(), x.getAttributeResourceValue(NS, "initialLayout", 0), layout(id));
		return id;
	}

	/** Taps the list setting, then the entry at pos (0 all lists, 1 Personal, 2 Work, 3 Others); Back if still open. */
	void configure(Intent i, int pos) throws Exception {
		// The class named in the intent is built as a PreferenceActivity, so one helper serves
		// every provider's configure activity.
		PreferenceActivity pa = (PreferenceActivity) Robolectric
				.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		// Row 0 is the list setting; tapping it opens a dialog listing the lists.
		pa.getListView().performItemClick(null, 0, 0);
		Host.idle();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		entries.performItemClick(entries.getChildAt(pos), pos, pos);
		Host.idle();
		// Some configure activities finish once a list is picked and others need Back; either way
		// the result must be RESULT_OK and carry the widget id back.
		if (!pa.isFinishing())
			pa.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
		assertEquals(i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0),
				shadowOf(pa).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	View view(int widget, int id) {
		return awm.getViewFor(widget).findViewById(id);
	}

	String text(int widget, int id) {
		return ((TextView) view(widget, id)).getText().toString();
	}

	static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** The layout the widget shows now (RemoteViews tags the view it inflates with it). */
	int layout(int widget) {
		return (Integer) awm.getViewFor(widget).getTag(Resources.getSystem().getIdentifier("widget_frame", "id", "android"));
	}

	void click(int widget, int id) {
		view(widget, id).performClick();
		Host.idle();
	}

	Intent clickStarts(int widget, int id) {
		// Clearing first makes the returned intent the one this click started, not one left over
		// from earlier.
		app.clearNextStartedActivities();
		click(widget, id);
		return app.getNextStartedActivity();
	}

	/** The editor the widget opened: types a title, saves, and the activity goes away. */
	void saveInEditor(Intent add, String title) {
		// The editor must open on the widget's configured list, Work.
		assertEquals(work, add.getIntExtra("TASK_LIST_ID", 0));
		ActivityController<TaskAddFragmentActivity> ed = Robolectric.buildActivity(TaskAddFragmentActivity.class, add).setup();
		((TextView) ed.get().findViewById(R.id.etTitle)).setText(title);
		ed.get().findViewById(R.id.btnSave).performClick();
		Host.idle();
		// Taking the editor through its teardown lets anything it does on closing run before the
		// caller checks the widget.
		ed.pause().stop().destroy();
		Host.idle();
	}

	/**
	 * Add (the new task shows after saving, in the widget's own layout), sync (redraws), header and
	 * a row (open the app on Work), the list name (the configure activity again; all lists),
	 * removal (the setting goes). The new tasks are "Added" and "Synced" with the widget id.
	 */
	void buttons(Class<? extends AppWidgetProvider> provider, int id, int row, String afterAdd, String afterSync) throws Exception {
		// Each later action must leave the widget on this same layout, so it is captured before
		// any click.
		int layout = layout(id);
		saveInEditor(clickStarts(id, R.id.iAdd), "Added" + id);
		assertEquals(layout, layout(id));
		assertTrue(provider.getSimpleName(), shown(id).contains(afterAdd));

		// Added straight to the database, so only the sync click can bring it into the widget.
		add("Synced" + id, null, 0, false);
		click(id, R.id.iSync);
		assertEquals(layout, layout(id));
		assertTrue(shown(id).contains(afterSync));

		// row is a task row's view id, or the text block for text widgets; it and the header must
		// both open the main app on Work with the AppWidgetList action.
		for (int tap : new int[] { R.id.topPanel, row }) {
			Intent open = clickStarts(id, tap);
			assertEquals(CloudTask.class.getName(), open.getComponent().getClassName());
			assertEquals("AppWidgetList", open.getAction());
			assertEquals(work, open.getIntExtra("TASK_LIST_ID", 0));
		}

		Intent conf = clickStarts(id, R.id.tvList);
		assertEquals(providerXml(provider).getAttributeValue(NS, "configure"), conf.getComponent().getClassName());
		configure(conf, 0);
		assertTrue(text(id, R.id.tvList).equalsIgnoreCase(ctx.getString(R.string.all_list)));
		assertEquals(layout, layout(id));

		// Sends the deleted broadcast straight to the widget's provider, as the host would when
		// the widget is removed; the stored list setting for the id then reads -1.
		awm.getAppWidgetProviderFor(id).onReceive(ctx,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals(-1, AppWidgetConfigure.loadIntPref(ctx, id));
	}

	/** The widget's visible text, one line per view. */
	String shown(int widget) {
		StringBuilder sb = new StringBuilder();
		collect(awm.getViewFor(widget), sb);
		return sb.toString();
	}

	/**
	 * Depth-first walk that skips a hidden view together with all its children, so the texts of
	 * hidden rows never appear.
	 */
	static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void rowWidgetsShowTheChosenListInOrderWithMarksAndTheirButtonsWork() throws Exception {
		Class<? extends AppWidgetProvider>[] providers = new Class[] { WidgetProviderNice.class, WidgetProviderNice2x4.class,
				WidgetProviderNice3x4.class, WidgetProviderNice4x3.class, WidgetProviderNice2x2.class };
		// Number of task rows in each provider's layout, matched to the providers by index.
		int[] rows = { 7, 3, 5, 7, 3 };
		String[] order = { "Urgent", "Late", "Soon", "Plain" };
		for (int p = 0; p < providers.length; p++) {
			int id = place(providers[p]);
			// For example, the third provider (p = 2) sees 4 + 4 = 8 tasks.
			int total = 4 + 2 * p; // each earlier round added two tasks
			assertEquals("Work", text(id, R.id.tvList));
			assertEquals(ctx.getString(R.string.total_task, total), text(id, R.id.taskTotal));
			for (int r = 0; r < rows[p]; r++) {
				// Rows past the task count are hidden: with 4 tasks in a 7-row layout, rows 4 to 6
				// are GONE.
				assertEquals(r < total ? View.VISIBLE : View.GONE, view(id, WidgetProviderNice.TASK_CONTAINER[r]).getVisibility());
				if (r < order.length)
					assertEquals(order[r], text(id, WidgetProviderNice.TITLE[r]));
			}
			// Urgent gets the urgent indicator and background, Late the overdue ones, and Soon,
			// due tomorrow, the today indicator.
			assertEquals(R.drawable.widget_task_item_urgent, image(view(id, R.id.ind0)));
			assertEquals(R.drawable.task_item_urgent_background, image(view(id, R.id.bg0)));
			assertEquals(R.drawable.widget_task_item_overdue, image(view(id, R.id.ind1)));
			assertEquals(R.drawable.task_item_overdue_background, image(view(id, R.id.bg1)));
			assertEquals(R.drawable.widget_task_item_today, image(view(id, R.id.ind2)));
			if (providers[p] != WidgetProviderNice2x2.class) { // the 2x2 shows neither due text nor priority
				assertEquals("Due tomorrow", text(id, R.id.notes2));
				assertEquals(R.drawable.ic_priority_hi, image(view(id, R.id.ivPri2)));
				if (rows[p] > 3) // Plain, where the first drawing (all lists) had Soon's icon
					assertNull(((ImageView) view(id, R.id.ivPri3)).getDrawable());
			}
			// The total rises by one after the add and by one more after the sync.
			buttons(providers[p], id, R.id.ll1, ctx.getString(R.string.total_task, total + 1),
					ctx.getString(R.string.total_task, total + 2));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void textWidgetsShowTheChosenListByDueDateAndTheirButtonsWork() throws Exception {
		for (Class<? extends AppWidgetProvider> provider : new Class[] { WidgetProvider.class, WidgetProvider3x4.class,
				WidgetProvider4x3.class, WidgetProvider2x2.class }) {
			int id = place(provider);
			assertEquals("Work", text(id, R.id.tvList));
			// Removes the two-digit slash dates in parentheses and collapses whitespace, so the
			// check depends on neither the day it runs nor line breaks.
			String tasks = text(id, R.id.tvTasks).replaceAll("\\(\\d\\d/\\d\\d\\)", "").replaceAll("\\s+", " ").trim();
			// Tasks with dates come first, Late before Soon, then a no-due-date section holding
			// Plain and Urgent.
			assertTrue(tasks, tasks.startsWith("Late Soon -- No Due Date -- Plain Urgent"));
			if (provider == WidgetProvider.class || provider == WidgetProvider2x2.class) // 3x4, 4x3: WidgetProvider unchanged
				buttons(provider, id, R.id.tvTasks, "Added" + id, "Synced" + id);
		}
	}

	Intent lastBroadcast() {
		java.util.List<Intent> sent = app.getBroadcastIntents();
		// Throws if no broadcast has been sent yet.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void collectionWidgetGetsItsRowsFromItsServiceAndItsButtonsWork() throws Exception {
		int id = place(TaskWidgetProvider.class);
		assertEquals("Work", text(id, R.id.tvList));
		// the host binds TaskWidgetService for the rows
		Intent bind = new Intent(ctx, TaskWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Built the way the host would bind it, with the widget id in the intent so the factory
		// serves that widget's list.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(TaskWidgetService.class, bind).create().get()
				.onGetViewFactory(bind);
		rows.onCreate();
		String[] order = { "Urgent", "Late", "Soon", "Plain" };
		assertEquals(order.length, rows.getCount()); // Work's, from the start
		rows.onDataSetChanged();
		View[] row = new View[rows.getCount()];
		assertEquals(order.length, row.length);
		for (int r = 0; r < row.length; r++) {
			// apply inflates each row's RemoteViews into a real view with no parent.
			row[r] = rows.getViewAt(r).apply(ctx, null);
			assertEquals(order[r], ((TextView) row[r].findViewById(R.id.tvTitle)).getText().toString());
		}
		assertEquals(R.drawable.widget_task_item_urgent, image(row[0].findViewById(R.id.ind)));
		assertEquals(View.VISIBLE, row[0].findViewById(R.id.iUrgent).getVisibility());
		assertEquals(R.drawable.widget_task_item_overdue, image(row[1].findViewById(R.id.ind)));
		assertEquals(R.drawable.ic_priority_hi, image(row[2].findViewById(R.id.iPri)));
		assertEquals(R.drawable.widget_task_item_no_duedate, image(row[3].findViewById(R.id.ind)));

		// add: after saving, the provider is told to reload the rows, which then hold the new task
		saveInEditor(clickStarts(id, R.id.add), "Added");
		Intent update = lastBroadcast();
		assertEquals(TaskWidgetProvider.class.getName(), update.getComponent().getClassName());
		assertEquals(TaskWidgetProvider.APP_WIDGET_UPDATE, update.getAction());
		// The factory reloads only on onDataSetChanged, which the test calls in the host's place.
		rows.onDataSetChanged();
		assertEquals(order.length + 1, rows.getCount());
		// sync reaches the provider (it tells the host the rows changed)
		click(id, R.id.refresh);
		assertEquals(TaskWidgetProvider.APP_WIDGET_UPDATE, lastBroadcast().getAction());
		// the system builds a provider for each broadcast; no thread is left behind by one
		int workers = workers();
		new TaskWidgetProvider().onReceive(ctx, lastBroadcast());
		assertEquals(workers, workers());

		// the header opens the app on Work
		Activity opened = Robolectric.buildActivity(CloudTask.class, clickStarts(id, R.id.header)).setup().get();
		Host.idle();
		assertEquals("Work", ((com.obbemex.tasksntodos.Adapter.ViewPagerAdapter) ContextManager.vp.getAdapter())
				.getTitle(ContextManager.vp.getCurrentItem()));

		// the list name opens the configure activity again; all lists
		configure(clickStarts(id, R.id.tvList), 0);
		assertEquals(ctx.getString(R.string.all_list), text(id, R.id.tvList));
		rows.onDataSetChanged();
		assertEquals(order.length + 2, rows.getCount()); // with Personal's starter task

		awm.getAppWidgetProviderFor(id).onReceive(ctx,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals(-1, AppWidgetConfigure.loadIntPref(ctx, id));
	}

	/**
	 * Counts live threads with exactly this name; the test compares the count before and after, so
	 * threads that already existed cancel out.
	 */
	static int workers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals("WeatherWidgetProvider-worker")) n++;
		return n;
	}

	@Test
	public void scrollableWidgetShowsItsCoreAndAnswersTheLaunchersReady() throws Exception {
		int id = place(ScrollableWidget.class);
		// The launcher's ready broadcast; the widget must answer with a start broadcast naming the
		// data URI, the projection and the cursor indices for this widget id.
		ctx.sendBroadcast(new Intent("mobi.intuitit.android.hpp.ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Host.idle();
		Intent start = lastBroadcast();
		assertEquals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START", start.getAction());
		assertEquals(id, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// the launcher queries the data URI with the projection the start broadcast names
		android.database.Cursor c = ctx.getContentResolver().query(
				android.net.Uri.parse(start.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
				start.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null, null);
		java.util.Set<String> titles = new java.util.HashSet<String>();
		while (c.moveToNext())
			titles.add(c.getString(start.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES")[0]));
		c.close();
		// containsAll lets rows beyond these four pass.
		assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Urgent", "Late", "Soon", "Plain")));
	}

	/** Leaves the app with Back and runs the widget refresh it starts, as the device does. */
	void closeApp() {
		// Destroying the main activity makes the app start WidgetUpdateService; the loop skips
		// other started services until it finds that one.
		main.pause().stop().destroy();
		Intent started;
		while (!(started = app.getNextStartedService()).getAction().equals(WidgetUpdateService.class.getName())) ;
		WidgetUpdateService service = Robolectric.buildService(WidgetUpdateService.class, started).create().get();
		// onHandleIntent is called through reflection on the test's thread, in place of the
		// service running it itself.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
		Host.idle();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void closingTheAppRedrawsThePlacedWidgets() throws Exception {
		Class<? extends AppWidgetProvider>[] providers = new Class[] { WidgetProviderNice.class, WidgetProviderNice2x4.class,
				WidgetProviderNice3x4.class, WidgetProviderNice4x3.class, WidgetProviderNice2x2.class, WidgetProvider.class,
				WidgetProvider3x4.class, WidgetProvider4x3.class, WidgetProvider2x2.class };
		int[] ids = new int[providers.length];
		for (int p = 0; p < providers.length; p++)
			ids[p] = place(providers[p]);
		// The collection widget is placed too; it is expected to get an update broadcast rather
		// than a direct redraw.
		int hc = place(TaskWidgetProvider.class);
		// Added after every widget was drawn, so only the refresh on closing can show it.
		add("Later", null, 0, false);

		closeApp();
		// Row widgets show a count (Work's four tasks plus Later make 5), while text widgets list
		// the new title.
		for (int p = 0; p < providers.length; p++)
			if (providers[p].getSimpleName().startsWith("WidgetProviderNice"))
				assertEquals(ctx.getString(R.string.total_task, 5), text(ids[p], R.id.taskTotal));
			else
				assertTrue(providers[p].getSimpleName(), text(ids[p], R.id.tvTasks).contains("Later"));
		Intent update = lastBroadcast();
		assertEquals(TaskWidgetProvider.APP_WIDGET_UPDATE, update.getAction());
		// The update names the collection widget by its id under the provider's own extra key.
		assertEquals(hc, update.getIntExtra(TaskWidgetProvider.APP_WIDGET_ID, 0));
	}

	@Test
	public void leavingTheAppInAutomaticSyncModeRedrawsTheWidgets() throws Exception {
		ContextManager.putString("mSync", "0"); // Automatic
		// The same path as closing, here with sync set to automatic.
		int id = place(WidgetProviderNice.class);
		add("Later", null, 0, false);
		closeApp();
		assertEquals(ctx.getString(R.string.total_task, 5), text(id, R.id.taskTotal));
	}
}
