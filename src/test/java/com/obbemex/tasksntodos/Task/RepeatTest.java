/*
 * Robolectric tests of repeating tasks. addRepeating drives the editor's repeat dialog to save a
 * task due tomorrow that repeats, and it sets the fields a and root that later steps use, so each
 * test calls it first. The saved series has a template, the first of getTemplates(). Its
 * occurrences are found by the template id through getTaskByMid and sorted by due date. The tests
 * compare them with day strings computed from tomorrow up to the look-ahead end. They cover
 * reminders and alarms, skipping weekends, the dialog's next date, and editing or deleting one
 * occurrence or it and all later ones.
 */
package com.obbemex.tasksntodos.Task;

import static com.obbemex.tasksntodos.Alarm.ReminderTest.click;
import static com.obbemex.tasksntodos.Alarm.ReminderTest.dialog;
import static com.obbemex.tasksntodos.Alarm.ReminderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskViews;
import com.obbemex.tasksntodos.Alarm.ReminderTest;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.UI.RepeatDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepeatTest {

	/**
	 * Set by addRepeating to the editor activity and its decor view, and reused by the openEditor
	 * and tap calls that follow.
	 */
	private Activity a;
	private View root;

	/**
	 * Searches depth first in child order and returns the first EditText, or null when the tree
	 * holds none.
	 */
	static EditText firstEditText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	/** A new task due tomorrow with its reminder, repeating every `every` of `interval`, saved. */
	void addRepeating(String title, int every, int interval) throws Exception {
		a = ReminderTest.newTaskWithReminder(title);
		root = a.getWindow().getDecorView();
		// Opens the repeat dialog, turns repeat on, then taps the value field, which opens a
		// separate prompt dialog for the number.
		tap(root, R.id.container_repeat);
		View rd = dialog();
		tap(rd, R.id.rbRepeat);
		tap(rd, R.id.repeatValue);
		// The prompt is the newest AlertDialog, and its first EditText receives the count. The
		// positive button confirms it.
		firstEditText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText(String.valueOf(every));
		click(DialogInterface.BUTTON_POSITIVE);
		((Spinner) rd.findViewById(R.id.repeatInterval)).setSelection(interval);
		// Idles so the spinner's new interval is handled before Set is tapped.
		Host.idle();
		tap(rd, R.id.btnSet);
		tap(root, R.id.btnSave);
	}

	static CTask template() {
		// Each test creates a single series, so the first template is that series.
		return CloudTask.dh.getTemplates().get(0);
	}

	/** The series' tasks that are not deleted, by due date. */
	static List<CTask> occurrences() {
		// The template id is used as the master id that links occurrences to their series.
		List<CTask> l = CloudTask.dh.getTaskByMid((int) template().id);
		// Sorts ascending by due date, so index 0 is the earliest occurrence.
		Collections.sort(l, new Comparator<CTask>() {
			public int compare(CTask x, CTask y) {
				return x.getDueDate().compareTo(y.getDueDate());
			}
		});
		return l;
	}

	static String day(long millis) {
		// Formats to a day only, so comparisons ignore the time of day.
		return new SimpleDateFormat("yyyy-MM-dd").format(millis);
	}

	/** The last moment of the last day the look-ahead days reach. */
	static Calendar lookAheadEnd() {
		// The seconds and milliseconds keep their current values. Only the hour and minute are
		// pushed to 23:59.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, Options.LOOK_AHEAD_DAYS);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		return c;
	}

	static Calendar tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		return c;
	}

	/** Taps the task's row in the shown list and the first quick action, Edit. */
	static boolean openEditor(View v, long id) {
		// Only shown lists are searched, because the pager can also hold pages of other lists.
		if (v instanceof ListView && v.isShown()) {
			ListView lv = (ListView) v;
			for (int p = 0; p < lv.getAdapter().getCount(); p++) {
				Object item = lv.getAdapter().getItem(p);
				if (item instanceof CTask && ((CTask) item).id == id) {
					lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
					// The popup that the row click opens is the quick-action grid. Its first cell
					// is Edit.
					PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
					((ViewGroup) ((ViewGroup) w.getContentView()).getChildAt(0)).getChildAt(0).performClick();
					Host.idle();
					return true;
				}
			}
		}
		// Otherwise recurses into children and stops at the first match.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (openEditor(((ViewGroup) v).getChildAt(i), id)) return true;
		return false;
	}

	/** Picks an entry of the series dialog (0 "this and all future", 1 "just this one") and sets it. */
	static void series(int item) {
		// Selects the choice in the list, then applies it with the positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void repeatingTaskGetsItsOccurrencesAndRemindersUpToTheLookAheadDays() throws Exception {
		addRepeating("Water plants", 2, RepeatDialog.INTERVAL_DAYS);

		List<String> expected = new ArrayList<String>();
		Calendar end = lookAheadEnd();
		// Every second day from tomorrow while not past the end. If LOOK_AHEAD_DAYS were 7, this
		// gives days 1, 3, 5 and 7, which is four dates.
		for (Calendar c = tomorrow(); !c.after(end); c.add(Calendar.DATE, 2))
			expected.add(day(c.getTimeInMillis()));
		List<CTask> occ = occurrences();
		List<String> dues = new ArrayList<String>();
		for (CTask ct : occ) {
			dues.add(day(ct.getDueDate().getTime()));
			// Each occurrence's reminder falls at 12:00 on its own due day.
			assertEquals(day(ct.getDueDate().getTime()) + " 12:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(ct.reminderTime));
		}
		assertEquals(expected, dues);
		Calendar next = tomorrow();
		// lastRepeat is the date after the last occurrence: tomorrow plus 2 × count. With four
		// occurrences that is day 9.
		next.add(Calendar.DATE, 2 * expected.size());
		assertEquals(day(next.getTimeInMillis()), day(template().lastRepeat));

		List<Integer> alarmed = new ArrayList<Integer>();
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms())
			alarmed.add(shadowOf(al.operation).getSavedIntent().getIntExtra("TASK_ID", -1));
		for (CTask ct : occ) assertTrue(alarmed.contains((int) ct.id));

		// complete the first from its reminder screen; the next start adds nothing twice
		Intent i = new Intent(a, TaskViews.class).putExtra("TASK_ID", (int) occ.get(0).id);
		// Completes the first occurrence through the TaskViews screen that its reminder opens.
		Robolectric.buildActivity(TaskViews.class, i).setup().get().findViewById(R.id.btMarkComplete).performClick();
		assertTrue(CloudTask.dh.getCTaskByLocalId((int) occ.get(0).id).isCompleted());
		// A second scheduler run returns 0 and so creates nothing.
		assertEquals(0, RepeatScheduler.scheduleRepeatV2(a, CloudTask.dh));
		// The completed occurrence no longer appears among the series' tasks.
		assertEquals(occ.size() - 1, occurrences().size());
	}

	@Test
	public void weekdaysSkipSaturdaysAndSundays() throws Exception {
		addRepeating("Stand-up", 1, RepeatDialog.INTERVAL_DAYS_IN_WEEKDAYS);
		List<String> expected = new ArrayList<String>();
		Calendar end = lookAheadEnd();
		// Weekend days are skipped for every date after the first.
		for (Calendar c = tomorrow(); !c.after(end); c.add(Calendar.DATE, 1))
			if (expected.isEmpty() || (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))
				expected.add(day(c.getTimeInMillis()));      // the first is the due date the user chose
		List<String> dues = new ArrayList<String>();
		for (CTask ct : occurrences()) dues.add(day(ct.getDueDate().getTime()));
		assertEquals(expected, dues);
	}

	@Test
	public void theRepeatDialogOfASeriesTaskShowsTheSeriesNextDate() throws Exception {
		addRepeating("Water plants", 2, RepeatDialog.INTERVAL_DAYS);
		assertTrue(openEditor(root, occurrences().get(1).id));
		tap(root, R.id.container_repeat);
		// The Next-due button carries the series' next date as its tag. It must match the
		// template's lastRepeat by day.
		assertEquals(day(template().lastRepeat), day(((java.util.Date) dialog().findViewById(R.id.btnNextDue).getTag()).getTime()));
	}

	@Test
	public void editingJustThisOneOrThisAndFutureChangesWhatTheDialogSays() throws Exception {
		addRepeating("Water plants", 2, RepeatDialog.INTERVAL_DAYS);
		List<CTask> occ = occurrences();

		assertTrue(openEditor(root, occ.get(1).id));
		((EditText) a.findViewById(R.id.etTitle)).setText("Water roses");
		tap(root, R.id.btnSave);
		// Item 1, "just this one": the occurrence keeps the new title and gets masterId 0, which
		// takes it out of the series.
		series(1);
		CTask one = CloudTask.dh.getCTaskByLocalId((int) occ.get(1).id);
		assertEquals("Water roses", one.getTask().title);
		assertEquals(0, one.masterId);
		assertEquals(occ.size() - 1, occurrences().size());

		assertTrue(openEditor(root, occ.get(2).id));
		((EditText) a.findViewById(R.id.etTitle)).setText("Water cacti");
		tap(root, R.id.btnSave);
		// Item 0, "this and all future": the later occurrences and the template take the new
		// title, while the first keeps the old one. The count is still one less because of the
		// occurrence detached before.
		series(0);
		List<CTask> after = occurrences();
		assertEquals(occ.size() - 1, after.size());
		assertEquals("Water plants", after.get(0).getTask().title);
		for (CTask ct : after.subList(1, after.size())) assertEquals("Water cacti", ct.getTask().title);
		assertEquals("Water cacti", template().getTask().title);
		// The occurrence detached earlier keeps its own title.
		assertEquals("Water roses", CloudTask.dh.getCTaskByLocalId((int) occ.get(1).id).getTask().title);
	}

	@Test
	public void deletingJustThisOneOrThisAndFutureDeletesWhatTheDialogSays() throws Exception {
		addRepeating("Water plants", 2, RepeatDialog.INTERVAL_DAYS);
		List<CTask> occ = occurrences();

		assertTrue(openEditor(root, occ.get(1).id));
		tap(root, R.id.btnDel);
		click(DialogInterface.BUTTON_POSITIVE);      // confirm
		series(1);
		// "Just this one" marks the task deleted rather than removing its row.
		assertTrue(CloudTask.dh.getCTaskByLocalId((int) occ.get(1).id).getTask().deleted);
		assertEquals(occ.size() - 1, occurrences().size());

		assertTrue(openEditor(root, occ.get(2).id));
		tap(root, R.id.btnDel);
		click(DialogInterface.BUTTON_POSITIVE);
		// "This and all future" from the third occurrence deletes it and all after it.
		series(0);
		for (CTask ct : occ.subList(2, occ.size()))
			assertTrue(CloudTask.dh.getCTaskByLocalId((int) ct.id).getTask().deleted);
		CTask first = CloudTask.dh.getCTaskByLocalId((int) occ.get(0).id);
		assertFalse(first.getTask().deleted);
		assertEquals(0, first.masterId);
		// The surviving first occurrence is detached with masterId 0. The template is gone, so the
		// scheduler then adds nothing.
		assertTrue(CloudTask.dh.getTemplates().isEmpty());
		assertEquals(0, RepeatScheduler.scheduleRepeatV2(a, CloudTask.dh));
	}
}
