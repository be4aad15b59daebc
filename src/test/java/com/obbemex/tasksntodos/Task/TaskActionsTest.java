/*
 * Robolectric tests of acting on tasks from the list on a tall screen. start seeds preferences,
 * launches the app into the static controller app, adds the lists "Work" and "Home" with the given
 * tasks in Home, and shows Home. restart relaunches through that same field. The helpers find
 * views by recursive search. rows turns every adapter row into a string, and tap and act click a
 * row and then a grid entry. Each test compares rows() before and after an action.
 */
package com.obbemex.tasksntodos.Task;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.ViewPictures;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Fragment.TaskFragment;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Map.MapsActivity;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.Criterion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Acting on tasks from the list: the quick-action grid, the check box, drag, delete completed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TaskActionsTest {
	/**
	 * Holds the running activity between start and restart. restart destroys the previous activity
	 * before launching anew.
	 */
	static ActivityController<Activity> app;

	/**
	 * Past the first run, with lists "Work" and "Home", Home holding the tasks (in this custom
	 * order), then shows Home. sortCode, if not 0, is a remembered Criterion sort code.
	 */
	public static Activity start(int sortCode, String... titles) throws Exception {
		// Committed before the launch so the activity reads these values when it starts.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("PREFS_LICENSE_ACCEPT", true)
				.putString("mSync", "2").putInt("PREFS_LAST_RECORDED", 1).commit();
		// A sortCode of 0 writes nothing and leaves the stored sort as it was.
		if (sortCode != 0)
			Host.context().getSharedPreferences("MYPREFS", Context.MODE_PRIVATE).edit().putInt("PREFS_SORTTYPE", sortCode).commit();
		app = Host.launch();
		int lid = 0;
		// After the loop, lid holds the id of the last list added, Home, which receives the tasks.
		for (String name : new String[] { "Work", "Home" }) {
			CTaskList l = new CTaskList();
			l.setTask(new TaskList());
			l.getTaskList().title = name;
			lid = (int) CloudTask.dh.addTasklist(l);
		}
		// A task added without a position goes to the head of the list.
		for (int i = titles.length - 1; i >= 0; i--) {
			// Added in reverse because each new task goes to the head. For "Alpha","Beta","Gamma",
			// Gamma goes in first and Alpha ends on top.
			CTask t = new CTask();
			t.setTask(new com.google.api.services.tasks.v1.model.Task());
			t.getTask().title = titles[i];
			t.getTask().status = CTask.CONST_NEEDSACTION;
			t.lid = lid;
			t.status = DAO.STATUS_MODIFIED;
			CloudTask.dh.addTask(t);
		}
		// Reloads the fragment so it picks up the lists and tasks added straight to the data
		// helper, then shows Home.
		ContextManager.getTaskFragment().reload();
		show("Home");
		return app.get();
	}

	public static Activity restart() throws Exception {
		// Tears down the old activity so only the new one is live. Resetting ShadowDialog stops
		// getLatestDialog from returning a dialog of the old activity.
		app.pause().stop().destroy();
		ShadowDialog.reset();
		app = Host.launch();
		show("Home");
		return app.get();
	}

	/** Swipes to the page of the list with that title. */
	public static void show(String title) {
		// Switches to every list whose title matches, then idles so the pager settles.
		for (CTaskList l : TaskFragment.cTl)
			if (title.equals(l.getTaskList().title)) ContextManager.getTaskFragment().switchList(l.id);
		Host.idle();
	}

	/** The task list of the page shown. */
	public static ListView list(Activity a) {
		ViewGroup vp = (ViewGroup) a.findViewById(R.id.vp);
		// Pages are matched by the TaskView tag whose list id equals that of the current pager
		// item. The method returns null when that page is not built.
		int lid = TaskFragment.cTl.get(ContextManager.getTaskFragment().currentItem).id;
		for (int i = 0; i < vp.getChildCount(); i++) {
			Object tag = vp.getChildAt(i).getTag();
			if (tag instanceof TaskView && ((TaskView) tag).getLid() == lid)
				return (ListView) vp.getChildAt(i).findViewById(R.id.list);
		}
		return null;
	}

	/**
	 * The rows of the page shown, as the user sees them when scrolling: "# header", or the title
	 * after "[x] " when checked and two spaces per indent step, with one "*" per mark (icon).
	 */
	public static List<String> rows(Activity a) {
		ListView lv = list(a);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Builds each row fresh from the adapter with no view to reuse, so rows off screen are
			// read too.
			View row = lv.getAdapter().getView(i, null, lv);
			TextView header = (TextView) row.findViewById(R.id.listitem_name);
			if (header != null) {
				out.add("# " + header.getText());
				continue;
			}
			Spanned text = (Spanned) ((TextView) row.findViewById(R.id.tvTop)).getText();
			String s = ((CheckBox) row.findViewById(R.id.chkTask)).isChecked() ? "[x] " : "";
			// Every 36 pixels of left padding adds two spaces. A subtask row therefore reads "[x]
			// " + "  " + "Kid", as in "[x]   Kid".
			for (int p = 0; p < row.getPaddingLeft(); p += 36) s += "  ";
			s += text.toString().trim();
			// Each ImageSpan in the title, such as an urgent or reminder mark, adds one "*".
			for (int m = text.getSpans(0, text.length(), ImageSpan.class).length; m > 0; m--) s += "*";
			out.add(s);
		}
		return out;
	}

	static View row(Activity a, String title) {
		ListView lv = list(a);
		// Searches only laid-out children, so a title scrolled off screen fails here. The tall
		// screen config keeps all rows laid out.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView top = (TextView) lv.getChildAt(i).findViewById(R.id.tvTop);
			if (top != null && top.getText().toString().trim().equals(title)) return lv.getChildAt(i);
		}
		throw new AssertionError("no row " + title + " in " + rows(a));
	}

	public static void check(Activity a, String title) {
		row(a, title).findViewById(R.id.chkTask).performClick();
		Host.idle();
	}

	/** Taps the task's row; returns the quick-action grid that opens. */
	static PopupWindow tap(Activity a, String title) {
		ListView lv = list(a);
		View row = row(a, title);
		int pos = lv.getPositionForView(row);
		// The click carries the row's position and adapter id, as a real tap would.
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		// The grid opens as the app's newest popup window.
		PopupWindow grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(grid.isShowing());
		return grid;
	}

	/** Taps the task's row, then the action. */
	static void act(Activity a, String title, int action) {
		View item = find(tap(a, title).getContentView(), a.getString(action));
		assertNotNull(a.getString(action), item);
		item.performClick();
		Host.idle();
	}

	static View find(View v, String text) {
		// Matches by suffix, so a label with text before the action string still matches. The
		// first match in depth-first order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	static List<String> texts(View v, List<String> out) {
		// Collects the text of every TextView in depth-first order, buttons included, since Button
		// extends TextView.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Host.idle();
	}

	static void chooseItem(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Host.idle();
	}

	@Test
	public void quickActionGridDoesEachActionOnTheTappedRow() throws Exception {
		Activity a = start(0, "Alpha", "Beta", "Gamma");
		// The new tasks have no due date, so they sit under one header, newest first.
		assertEquals(asList("# No due date", "Gamma", "Beta", "Alpha"), rows(a));
		assertEquals(asList("Edit task", "Delete", "Due date", "Reminder", "Mark urgent", "Priority", "Indent",
				"Unindent", "Move", "0 Photos", "Add place", "Share"), texts(tap(a, "Alpha").getContentView(),
						new ArrayList<String>()));

		act(a, "Alpha", R.string.mark_urgent);
		// Marking urgent moves the task to an Urgent section and adds one mark. Unmarking brings
		// back the earlier order.
		assertEquals(asList("# Urgent", "Alpha*", "# No due date", "Gamma", "Beta"), rows(a));
		act(a, "Alpha", R.string.mark_not_urgent);
		assertEquals(asList("# No due date", "Gamma", "Beta", "Alpha"), rows(a));

		act(a, "Beta", R.string.due_date);
		dialogButton(R.id.btnTomorrow);
		assertEquals(asList("# Tomorrow", "Beta", "# No due date", "Gamma", "Alpha"), rows(a));
		act(a, "Beta", R.string.reminder);
		dialogButton(R.id.btnSet);
		// Setting a reminder adds a mark to the row and schedules an alarm.
		assertEquals("Beta*", rows(a).get(1));
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());

		act(a, "Gamma", R.string.priority);
		// The priority choice adds a mark to Gamma.
		chooseItem(3); // high
		assertEquals(asList("# Tomorrow", "Beta*", "# No due date", "Gamma*", "Alpha"), rows(a));

		act(a, "Gamma", R.string.move);
		// Item 0 of the move dialog is the first list, Work, so Gamma leaves Home.
		chooseItem(0); // Work
		assertEquals(asList("# Tomorrow", "Beta*", "# No due date", "Alpha"), rows(a));

		act(a, "Alpha", R.string.delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the confirm dialog turns confirming off. The second delete therefore opens no
		// new dialog, and the latest dialog stays the same object.
		shadowOf(confirm).clickOnItem(0); // don't ask again
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(asList("# Tomorrow", "Beta*"), rows(a));
		act(a, "Beta", R.string.delete);
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, list(a).getCount());

		show("Work");
		assertEquals(asList("# No due date", "Gamma*"), rows(a));
		// In the trial build, the photos, place and share actions each show a pro-only alert and
		// start no activity.
		for (int action : new int[] { R.string.photos, R.string.add_map, R.string.share }) {
			act(a, "Gamma", action);
			assertEquals(a.getString(R.string.err_msg_pro_only),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertTrue(shadowOf(a).getNextStartedActivity() == null);

		act(a, "Gamma", R.string.edit_task);
		// The editor opens as the fragment tagged "AT", showing the task's title.
		Fragment editor = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("AT");
		assertNotNull(find(editor.getView(), "Gamma"));
	}

	@Test
	public void fullVersionOpensPicturesMapAndShare() throws Exception {
		Activity a = start(0, "Alpha");
		// Mounted storage lets the photos action go on to the pictures screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Options.VERSION_TYPE = Options.VERSION_FULL;
		try {
			act(a, "Alpha", R.string.photos);
			assertEquals(ViewPictures.class.getName(),
					shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
			act(a, "Alpha", R.string.add_map);
			assertEquals(MapsActivity.class.getName(),
					shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
			act(a, "Alpha", R.string.share);
			// Share starts a chooser whose wrapped send intent has the task title in its subject.
			Intent chooser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Alpha"));
		} finally {
			Options.VERSION_TYPE = Options.VERSION_TRIAL;
		}
	}

	@Test
	public void indentAndUnindentInCustomOrderButNotOnAll() throws Exception {
		Activity a = start(Criterion.BYORDER, "Alpha", "Beta", "Kid");
		act(a, "Kid", R.string.indent);
		assertEquals(asList("Alpha", "Beta", "  Kid"), rows(a));
		act(a, "Kid", R.string.unindent);
		assertEquals(asList("Alpha", "Beta", "Kid"), rows(a));

		// On the page that switchList(-2) shows, indenting is refused with a toast asking for
		// custom order.
		ContextManager.getTaskFragment().switchList(-2);
		Host.idle();
		act(a, "Kid", R.string.indent);
		assertEquals(a.getString(R.string.error_not_sorted_in_order), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unindentKeepsTheOrderOfTheSiblingsLeftUnderTheOldParent() throws Exception {
		Activity a = start(Criterion.BYORDER, "Alpha", "One", "Two", "Three");
		for (String kid : new String[] { "One", "Two", "Three" })
			act(a, kid, R.string.indent);
		assertEquals(asList("Alpha", "  One", "  Two", "  Three"), rows(a));
		act(a, "One", R.string.unindent);
		// Unindenting One places it after its old parent's children. Two and Three stay under
		// Alpha in their order.
		assertEquals(asList("Alpha", "  Two", "  Three", "One"), rows(a));
	}

	/** A row the list reuses for another task of its section shows that task and edits no other. */
	static void recycledRow(int sortCode) throws Exception {
		Activity a = start(sortCode, "Alpha", "Apple", "Avocado");
		act(a, "Alpha", R.string.due_date);
		dialogButton(R.id.btnNextWeek);
		check(a, "Apple");
		List<String> rows = rows(a);
		ListView lv = list(a);
		// Builds Alpha's row by reusing the view that was made for Avocado. Alpha's next-week due
		// date must show its days-to-go line.
		View row = lv.getAdapter().getView(rows.indexOf("Alpha"), lv.getAdapter().getView(rows.indexOf("Avocado"), null, lv), lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvBottom).getVisibility()); // days to go
		// The same view is then reused for the checked Apple row. A click on its date must not
		// open Alpha's date picker.
		lv.getAdapter().getView(rows.indexOf("[x] Apple"), row, lv).findViewById(R.id.tvDate).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no date picker for Alpha
	}

	@Test
	public void recycledRowInCustomOrder() throws Exception {
		recycledRow(Criterion.BYORDER);
	}

	@Test
	public void recycledRowSortedByTitle() throws Exception {
		recycledRow(Criterion.BYTITLE_ASC);
	}

	@Test
	public void checkboxCompletesATaskAndUndoesIt() throws Exception {
		Activity a = start(0, "Alpha", "Beta");
		check(a, "Beta");
		assertEquals(asList("# No due date", "Alpha", "# Completed", "[x] Beta"), rows(a));
		check(a, "Beta");
		// Unchecking returns Beta from the Completed section to the head of the open tasks.
		assertEquals(asList("# No due date", "Beta", "Alpha"), rows(a));
	}

	@Test
	public void subTasksFollowTheirParentsCheckbox() throws Exception {
		Activity a = start(Criterion.BYORDER, "Alpha", "Beta", "Kid");
		act(a, "Kid", R.string.indent);
		check(a, "Beta");
		assertEquals(asList("Alpha", "[x] Beta", "[x]   Kid"), rows(a));
		Criterion completed = new Criterion(true);
		completed.setFilterType(Criterion.FILTER_TYPE.COMPLETE);
		// The page id -2 spans every list here. Checking the parent also completes its subtask, so
		// the count is 2, and unchecking both returns it to 0.
		assertEquals(2, CloudTask.dh.getTaskByCriteria(completed, -2).size());
		check(a, "Beta");
		assertEquals(asList("Alpha", "Beta", "  Kid"), rows(a));
		assertEquals(0, CloudTask.dh.getTaskByCriteria(completed, -2).size());
	}

	@Test
	public void dragReordersAndTheOrderStaysAfterARestart() throws Exception {
		Activity a = start(Criterion.BYORDER, "Alpha", "Beta", "Gamma");
		ListView lv = list(a);
		View from = lv.getChildAt(0), to = lv.getChildAt(2);
		float x = from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		// Held for the long-press time, then moved onto the last row and let go.
		long down = SystemClock.uptimeMillis(), held = down + ViewConfiguration.getLongPressTimeout() + 100;
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(down, held, MotionEvent.ACTION_MOVE, x, y1, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(down, held, MotionEvent.ACTION_UP, x, y1, 0));
		Host.idle();
		// Dragging the first row onto the third puts Alpha last.
		assertEquals(asList("Beta", "Gamma", "Alpha"), rows(a));

		// The order survives a relaunch, so the drag was saved and not just drawn.
		assertEquals(asList("Beta", "Gamma", "Alpha"), rows(restart()));
	}

	@Test
	public void menuDeleteRemovesTheCompletedTasks() throws Exception {
		Activity a = start(0, "Alpha", "Beta");
		check(a, "Alpha");
		shadowOf(a).clickMenuItem(R.id.delete);
		Host.idle();
		assertEquals(asList("# No due date", "Beta"), rows(a));
		// The menu's delete removes only the checked task, leaving one task in the store.
		assertEquals(1, CloudTask.dh.getTotalCount());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void menuDeleteOnTheAllPageOfTwoPanes() throws Exception {
		// Runs the menu delete on an extra-large landscape screen, from the page that
		// switchList(-2) shows.
		Activity a = start(0, "Alpha", "Beta");
		ContextManager.getTaskFragment().switchList(-2);
		Host.idle();
		check(a, "Alpha");
		shadowOf(a).clickMenuItem(R.id.delete);
		Host.idle();
		assertEquals(1, CloudTask.dh.getTotalCount());
	}

	/** In single pane there is no list pane to reload, also in landscape. */
	@Test
	@Config(qualifiers = "land")
	public void deleteOnAPhoneInLandscape() throws Exception {
		Activity a = start(0, "Alpha");
		act(a, "Alpha", R.string.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// After the confirmed delete, the only task is gone from the shown list.
		assertEquals(0, list(a).getCount());
	}
}
