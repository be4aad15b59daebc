/*
 * Tests the quick-add field on the main screen. On a list page, adding first asks for a due date,
 * unless the "SHOWONADD" setting is false, in which case Enter adds the task at once and shows a
 * toast. On the "All" page the app first asks which list to use, and an empty title opens the full
 * editor on the shown list.
 */
package com.obbemex.tasksntodos.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.UI.CustomCalendarDialog;
import com.obbemex.tasksntodos.Util.ContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {

	@Test
	public void onAListPageTheDuePromptComesFirstAndEnterAddsAtOnceWhenItIsOff() throws Exception {
		MainScreen m = MainScreen.start();
		// One swipe leads from "All" to Personal, the list with id 1.
		m.swipe(-1);
		m.add("Buy milk");
		Dialog due = ShadowDialog.getLatestDialog();
		assertTrue(due instanceof CustomCalendarDialog);
		due.findViewById(R.id.btnTomorrow).performClick();
		Host.idle();
		// The tomorrow button files the task under the tomorrow header, and the field is emptied
		// for the next entry.
		assertTrue(m.shown(), m.shown().contains(m.a.getString(R.string.list_header_tomorrow) + "|Buy milk"));
		assertEquals("", m.field().getText().toString());
		// Personal starts with one task, so the add makes two.
		assertEquals(2, CloudTask.dh.getTaskCountByLid(1));

		ContextManager.putBoolean("SHOWONADD", false);
		m.field().setText("Call bank");
		m.field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.idle();
		// The same dialog is still the latest, which shows no due prompt opened this time.
		assertSame(due, ShadowDialog.getLatestDialog());
		assertEquals(m.a.getString(R.string.task_added, "Call bank"), ShadowToast.getTextOfLatestToast());
		assertTrue(m.shown(), m.shown().contains("Call bank"));
		assertEquals(3, CloudTask.dh.getTaskCountByLid(1));
	}

	@Test
	public void onTheAllPageTheAppAsksWhichList() throws Exception {
		MainScreen m = MainScreen.start();
		m.add("Call mom");
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.a.getString(R.string.dialog_title_choose_list), shadowOf(choose).getTitle());
		ListView lists = choose.getListView();
		// The chooser lists the three starter lists with their done/total counts; row 1 is Work.
		assertEquals("Personal|0/1|Work|0/0|Others|0/0", MainScreen.text(lists));
		lists.performItemClick(lists.getChildAt(1), 1, 1);
		Host.idle();
		// After a list is picked the due prompt still comes up, and it is answered with btnNone.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNone).performClick();
		Host.idle();
		// The pages reload in the background, so the test waits until page 1, "All", shows the
		// task.
		m.waitFor(1, "Call mom");
		assertTrue(m.shown(), m.shown().contains("Call mom|(Work)"));
		// Page 3 is Work, where the task has to appear as well.
		assertTrue(m.text(3).contains("Call mom"));
	}

	@Test
	public void anEmptyTitleOpensTheFullEditorForThatList() throws Exception {
		MainScreen m = MainScreen.start();
		m.swipe(-1);
		m.add("");
		// "AT" is the tag the editor fragment is added under.
		AddTaskFragment editor = (AddTaskFragment) ((FragmentActivity) m.a).getSupportFragmentManager().findFragmentByTag("AT");
		assertTrue(editor.isVisible());
		assertTrue(MainScreen.text(editor.getView()).contains("Personal"));
	}
}
