/*
 * Tests the filter dialog opened from the menu: its sort spinner, its show spinner, its keyword
 * field and its remember box change the rows of the shown list and the text of the filter
 * indicator. The static helpers open and fill the dialog, apply it and read the indicator, while
 * tasks are created and rows read through helpers from TaskActionsTest. One test checks the rows
 * and indicator for one filter, one that a remembered choice survives a restart until reset clears
 * it, and one that each of the ten sorts groups and orders the same four tasks its own way and is
 * read back from what was saved.
 */
package com.obbemex.tasksntodos.Fragment;

import static com.obbemex.tasksntodos.Task.TaskActionsTest.check;
import static com.obbemex.tasksntodos.Task.TaskActionsTest.restart;
import static com.obbemex.tasksntodos.Task.TaskActionsTest.rows;
import static com.obbemex.tasksntodos.Task.TaskActionsTest.start;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The filter dialog (menu filter), its remembered choice, reset, and the filter indicator. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FilterSortTest {

	/** Opens the filter dialog from the menu, sets sort, then filter (-1 keeps it) and keyword. */
	static Dialog filter(Activity a, int sort, int show, String keyword, boolean remember) {
		shadowOf(a).clickMenuItem(R.id.filter);
		Host.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spSort)).setSelection(sort);
		// Idling after each selection lets the spinner's listener run before the next field is
		// set, so the sort is in place before the show filter changes.
		Host.idle();
		if (show >= 0) ((Spinner) d.findViewById(R.id.spFilter)).setSelection(show);
		Host.idle();
		((EditText) d.findViewById(R.id.etSearch)).setText(keyword);
		((CheckBox) d.findViewById(R.id.chkRemember)).setChecked(remember);
		// The dialog is returned without being applied, so a caller can still change fields before
		// passing it to apply.
		return d;
	}

	static void apply(Dialog d) {
		d.findViewById(R.id.btnSearch).performClick();
		Host.idle();
	}

	static String indicator(Activity a) {
		TextView tv = (TextView) a.findViewById(R.id.tvFilterInd);
		// A hidden indicator reads as null, so the tests compare against null to mean that no
		// filter is active.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	@Test
	public void filterDialogChangesTheRowsAndShowsTheIndicator() throws Exception {
		Activity a = start(0, "Apple", "Berry", "Cherry");
		// Cherry is ticked so the open-tasks filter has a completed task to drop.
		check(a, "Cherry");
		assertEquals(null, indicator(a));

		apply(filter(a, 6, 1, "e", false)); // title Z-A, open tasks, keyword "e"
		// Cherry holds an "e" too but is completed, so only Berry and Apple remain, each under its
		// first letter in reverse order.
		assertEquals(asList("# B", "Berry", "# A", "Apple"), rows(a));
		assertEquals("Title Z-A and open tasks and keyword \"e\"", indicator(a));

		// Sort 0 with show position 2 and no keyword hides the indicator, and Cherry returns under
		// the Completed header.
		apply(filter(a, 0, 2, "", false));
		assertEquals(asList("# No due date", "Berry", "Apple", "# Completed", "[x] Cherry"), rows(a));
		assertEquals(null, indicator(a));
	}

	@Test
	public void rememberedFilterComesBackAfterARestartAndResetRemovesIt() throws Exception {
		Activity a = start(0, "Apple", "Berry");
		apply(filter(a, 5, 1, "e", true)); // title A-Z, open tasks, keyword "e", remembered
		assertEquals(asList("# A", "Apple", "# B", "Berry"), rows(a));

		a = restart();
		assertEquals(asList("# A", "Apple", "# B", "Berry"), rows(a));
		assertEquals("Title A-Z and open tasks and keyword \"e\"", indicator(a));

		// Reset drops both the shown filter and the remembered one, which the second restart
		// confirms by showing the default order again.
		shadowOf(a).clickMenuItem(R.id.reset);
		Host.idle();
		assertEquals(asList("# No due date", "Berry", "Apple"), rows(a));
		assertEquals(null, indicator(a));

		a = restart();
		assertEquals(asList("# No due date", "Berry", "Apple"), rows(a));
		assertEquals(null, indicator(a));
	}

	/**
	 * Each of the ten sorts groups and orders the rows its way; remembered, its saved code reads
	 * back as the same sort, both at the next start and in the dialog.
	 */
	@Test
	public void eachSortOrdersAndGroupsTheRowsAndIsReadBackFromItsSavedCode() throws Exception {
		Activity a = start(0, "alpha", "Beta", "Gamma", "Delta");
		// Each task is edited by title: alpha gets level 3 and a due date today, Gamma level 1,
		// Delta the priority flag and a due date three days ahead, and Beta is completed now; each
		// change is written back with updateTask.
		for (CTask t : CloudTask.dh.getTaskByCriteria(new Criterion(true), -2)) {
			// A fresh calendar per task keeps Delta's three added days from reaching alpha's due
			// date.
			Calendar c = Calendar.getInstance();
			String n = t.getTask().title;
			if (n.equals("alpha")) t.priLvl = 3;
			if (n.equals("Gamma")) t.priLvl = 1;
			if (n.equals("Delta")) {
				t.priority = true;
				c.add(Calendar.DATE, 3);
			}
			if (n.equals("alpha") || n.equals("Delta")) t.getTask().due = DateUtil.DateToRFC3339Zulu(c.getTime());
			if (n.equals("Beta")) {
				t.getTask().status = CTask.CONST_COMPLETED;
				t.getTask().completed = DateUtil.RFC3339Now2();
			}
			CloudTask.dh.updateTask(t);
		}
		// One expected row list per sort position, 0 to 9; an asterisk marks the tasks the rows
		// show as open, and date headers appear as "date" after the replacement below.
		String[] expected = {
				"[# Urgent, Delta*, # Today, alpha*, # No due date, Gamma*, # Completed, [x] Beta]",
				"[# date, alpha*, # date, Delta*, # No due date, Gamma*, [x] Beta]",
				"[# date, Delta*, # date, alpha*, # No due date, Gamma*, [x] Beta]",
				"[# date, [x] Beta, # No completion date, Delta*, Gamma*, alpha*]",
				"[# date, [x] Beta, # No completion date, Delta*, Gamma*, alpha*]",
				"[# A, alpha*, # B, [x] Beta, # D, Delta*, # G, Gamma*]",
				"[# G, Gamma*, # D, Delta*, # B, [x] Beta, # A, alpha*]",
				"[# None, Delta*, [x] Beta, # Low, Gamma*, # High, alpha*]",
				"[# High, alpha*, # Low, Gamma*, # None, Delta*, [x] Beta]",
				"[alpha*, [x] Beta, Gamma*, Delta*]" };
		for (int sort = 0; sort < 10; sort++) {
			apply(filter(a, sort, 2, "", true));
			// The pattern turns header dates shaped as three capitals, a comma, a day number,
			// three capitals and a four-digit year into "date", so the expected lists do not
			// depend on the day the test runs.
			assertEquals(expected[sort], rows(a).toString().replaceAll("[A-Z]{3}, \\d+ [A-Z]{3} \\d{4}", "date"));

			// Options.criteria holds the applied choice; after resetCriteria the sort must come
			// back from the saved code while the filter type falls back to ALL.
			Criterion chosen = Options.criteria;
			((CloudTask) a).resetCriteria();
			assertEquals(chosen.getSortType(), Options.criteria.getSortType());
			assertEquals(Criterion.FILTER_TYPE.ALL, Options.criteria.getFilterType());
			shadowOf(a).clickMenuItem(R.id.filter);
			Host.idle();
			// Reopening the dialog must preselect the same sort position that was saved.
			assertEquals(sort, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spSort)).getSelectedItemPosition());
			// Dismissing leaves no dialog open before the next sort opens a new one.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}
}
