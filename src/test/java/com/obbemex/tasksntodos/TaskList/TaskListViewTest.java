/*
 * Exercises the screens that manage task lists, under Robolectric. Each test starts the main
 * screen through MainScreen and acts on its list of lists by menu, quick-add field, long press
 * with the quick-action bar, or drag. It reads the result back as the rows' text, joined by pipes
 * as a list name followed by a count such as 0/1. The list editor is a separate activity started
 * for a result, so edit() builds it from the intent the screen started and feeds its result code
 * back. Some tests set the default-list flag straight in the database and then restart the screen.
 * One test raises Options.VERSION_TYPE, which liteAgain lowers again after each test.
 */
package com.obbemex.tasksntodos.TaskList;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskListAdd;
import com.obbemex.tasksntodos.Adapter.ViewPagerAdapter;
import com.obbemex.tasksntodos.Fragment.MainScreen;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskListViewTest {
	/**
	 * Expected texts come from the app's resources; welcome is trimmed so that contains() can find
	 * it inside row text regardless of surrounding whitespace in the resource.
	 */
	private final String all = str(R.string.all_list), welcome = str(R.string.initial_task).trim();

	/**
	 * Resolves a string resource against the Robolectric application, filling in any format
	 * arguments.
	 */
	private static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/**
	 * VERSION_TYPE is a static field, so the full-version switch in the share test could otherwise
	 * carry over into later tests.
	 */
	@After
	public void liteAgain() {
		Options.VERSION_TYPE = Options.VERSION_TRIAL;
	}

	/** The list editor the app started: the name typed and saved, its result handed back. */
	private static TaskListAdd edit(MainScreen m, String name) {
		// Consumes the next activity the screen started for a result, so the caller must have made
		// the screen open the editor just before.
		IntentForResult started = shadowOf(m.a).getNextStartedActivityForResult();
		TaskListAdd add = Robolectric.buildActivity(TaskListAdd.class, started.intent).setup().get();
		// Null leaves the editor's field as it was filled; an empty string is typed as such.
		if (name != null) ((EditText) add.findViewById(R.id.etTasklist)).setText(name);
		add.findViewById(R.id.btnSave).performClick();
		// The editor finishes only when it accepts the name, so an empty name delivers no result
		// and leaves the screen unchanged; the start intent lets the shadow match the request, and
		// no data intent is returned.
		if (add.isFinishing()) shadowOf(m.a).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
		Host.idle();
		return add;
	}

	@Test
	public void addFromTheMenuRefusesAnEmptyNameAndQuickAddOnTheSummaryAddsOne() throws Exception {
		// The first save has an empty name, so the editor shows a toast and stays open instead of
		// adding a list.
		MainScreen m = MainScreen.start();
		shadowOf(m.a).clickMenuItem(R.id.addlist);
		TaskListAdd add = edit(m, "");
		assertEquals(str(R.string.tasklist_add_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		shadowOf(m.a).clickMenuItem(R.id.addlist);
		edit(m, "Shopping");
		// A new list is appended after the existing rows.
		assertTrue(m.text(0), m.text(0).endsWith("Others|0/0|Shopping|0/0"));

		// Page 1 holds the quick-add field, whose hint there reads as adding a list.
		m.swipe(1);
		assertEquals(str(R.string.add_tasklist), m.field().getHint().toString());
		m.add("Garden");
		assertEquals(str(R.string.tasklist_added, "Garden"), ShadowToast.getTextOfLatestToast());
		assertTrue(m.text(0), m.text(0).endsWith("Shopping|0/0|Garden|0/0"));
		// List pages start two pages in, so with Personal, Work, Others and Shopping ahead of it,
		// Garden's page is 2 + 4 = 6.
		assertEquals("Garden", ((ViewPagerAdapter) m.vp.getAdapter()).getTitle(6));
	}

	@Test
	public void renameAndDeleteByLongPressWithItsTasksButTheDefaultListStays() throws Exception {
		MainScreen m = MainScreen.start();
		m.swipe(1);
		// Row 0 is all lists, so row 2 is Work, which has id 2; quick action 0 opens the editor on
		// that id.
		MainScreen.longPress(m.lists(), 2);
		MainScreen.quickAction(0);
		IntentForResult started = shadowOf(m.a).peekNextStartedActivityForResult();
		assertEquals(2, started.intent.getIntExtra("TASK_LIST_ID", -1));
		edit(m, "Office");
		assertEquals(all + "|0/1|Personal|0/1|Office|0/0|Others|0/0", m.text(0));

		// Row 1 is Personal; action 1 asks for confirmation, and deleting the list also removes
		// its welcome task.
		MainScreen.longPress(m.lists(), 1);
		MainScreen.quickAction(1);
		assertEquals(str(R.string.dialog_confirm_delete_tasklist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		MainScreen.click(BUTTON_POSITIVE);
		assertEquals(all + "|0/0|Office|0/0|Others|0/0", m.text(0));
		assertFalse(m.text(1).contains(welcome));

		// a sync marks the account's default list
		CloudTask.dh.getDb().execSQL("update TASKLIST set is_default=1 where _id=2");
		// The restart makes the screen read the lists again and see the flag set in the database.
		m.restart();
		MainScreen.longPress(m.lists(), 1);
		MainScreen.quickAction(1);
		MainScreen.click(BUTTON_POSITIVE);
		// Deleting the default list is refused with a toast and leaves every row in place.
		assertEquals(str(R.string.default_list_delete_error), ShadowToast.getTextOfLatestToast());
		assertEquals(all + "|0/0|Office|0/0|Others|0/0", m.text(0));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void theTwoPaneListPaneDeletesTheTasksTooAndKeepsTheDefaultList() throws Exception {
		MainScreen m = MainScreen.start();
		// The xlarge-land qualifier gives the two-pane layout, whose list fragment has its own
		// ListView used here instead of a pager page.
		ListView pane = (ListView) m.a.findViewById(R.id.listFragment).findViewById(R.id.lvTaskList);
		MainScreen.longPress(pane, 1);
		MainScreen.quickAction(1);
		MainScreen.click(BUTTON_POSITIVE);
		assertEquals(all + "|0/0|Work|0/0|Others|0/0", MainScreen.text(pane));
		assertFalse(m.text(0).contains(welcome));

		CloudTask.dh.getDb().execSQL("update TASKLIST set is_default=1 where _id=2");
		m.restart();
		// The pane is looked up again after the restart rather than reusing the earlier reference.
		pane = (ListView) m.a.findViewById(R.id.listFragment).findViewById(R.id.lvTaskList);
		MainScreen.longPress(pane, 1);
		MainScreen.quickAction(1);
		MainScreen.click(BUTTON_POSITIVE);
		assertEquals(str(R.string.default_list_delete_error), ShadowToast.getTextOfLatestToast());
		assertEquals(all + "|0/0|Work|0/0|Others|0/0", MainScreen.text(pane));
	}

	@Test
	public void dragReordersTheListsForGoodButAllListsStaysFirst() throws Exception {
		MainScreen m = MainScreen.start();
		m.swipe(1);
		// Dragging Others from row 3 to row 1 puts it right after all lists; a later drag onto row
		// 0 is refused with a toast.
		MainScreen.drag(m.lists(), 3, 1);
		String order = all + "|0/1|Others|0/0|Personal|0/1|Work|0/0";
		assertEquals(order, m.text(0));
		MainScreen.drag(m.lists(), 2, 0);
		assertEquals(str(R.string.move_list_error), ShadowToast.getTextOfLatestToast());

		// The same order after a restart shows it was stored, and the pager's pages follow it:
		// Others is now the first list page, 2.
		m.restart();
		assertEquals(order, m.text(0));
		assertEquals("Others", ((ViewPagerAdapter) m.vp.getAdapter()).getTitle(2));
	}

	@Test
	public void shareAndDuplicateAskForTheFullVersionWhereTheySendAndCopyTheList() throws Exception {
		MainScreen m = MainScreen.start();
		m.swipe(1);
		// Actions 2 (share) and 3 (duplicate) on Personal each show the pro-only dialog in the
		// trial version; it is dismissed before the next round.
		for (int action = 2; action <= 3; action++) {
			MainScreen.longPress(m.lists(), 1);
			MainScreen.quickAction(action);
			assertEquals(str(R.string.err_msg_pro_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}

		// The restart lets the screen pick up the full version.
		Options.VERSION_TYPE = Options.VERSION_FULL;
		m.restart();
		MainScreen.longPress(m.lists(), 1);
		MainScreen.quickAction(2);
		// Share goes through a chooser, so the outgoing send intent is the chooser's EXTRA_INTENT;
		// its text holds the task title after " - ".
		Intent sent = shadowOf(m.a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(" - " + welcome));

		MainScreen.longPress(m.lists(), 1);
		MainScreen.quickAction(3);
		AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(copy).getView()).setText("Personal copy");
		MainScreen.click(BUTTON_POSITIVE);
		// The copy is appended with Personal's single task; its page is 5 (two pages before the
		// lists, then Personal, Work and Others), and it shows the copied welcome task.
		assertTrue(m.text(0), m.text(0).endsWith("Personal copy|0/1"));
		assertTrue(m.text(5).contains(welcome));
	}
}
