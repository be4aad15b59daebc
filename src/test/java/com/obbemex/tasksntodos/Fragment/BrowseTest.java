/*
 * Drives the main screen through MainScreen to test moving between lists: the summary page, the
 * "All" page and one page per list, switched by swiping, by tapping a row of the summary's list of
 * lists, or by tapping the title indicator. It also checks that the list id saved as
 * "mSelectedList" opens first, that an id matching no list falls back to "All", and that the list
 * chosen last is still shown after the activity is recreated and after the user comes back from
 * another screen.
 */
package com.obbemex.tasksntodos.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.ContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void summaryAndAllPagesThenSwipeRowTapAndTitleTapSwitchTheList() throws Exception {
		MainScreen m = MainScreen.start();
		String allName = m.a.getString(R.string.all_list), welcome = m.a.getString(R.string.initial_task).trim();
		// the first run reloads the pages: "All" keeps the name the summary gives it
		assertEquals(allName, m.title());

		CTask tw = new CTask();
		tw.setTask(new Task());
		tw.getTask().title = "Report";
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		// Id 2 is Work among the starter lists, so the new task belongs to Work.
		tw.lid = 2;
		CloudTask.dh.addTask(tw);
		m.restart();

		String all = m.shown();
		assertTrue(all, all.contains(welcome) && all.contains("(Personal)") && all.contains("Report|(Work)"));
		// The summary shows done/total counts per list: two open tasks under "All", one each in
		// Personal and Work, and none in Others.
		assertEquals(allName + "|0/2|Personal|0/1|Work|0/1|Others|0/0", m.text(0));

		// Dir -1 moves to the next page, from "All" to Personal; the two swipes with 1 then go
		// back through "All" to the summary.
		m.swipe(-1);
		assertEquals("Personal", m.title());
		assertTrue(m.shown().contains(welcome) && !m.shown().contains("Report"));
		m.swipe(1);
		m.swipe(1);
		assertEquals(m.a.getString(R.string.summary), m.title());

		ListView lv = m.lists();
		// The summary's rows run All, Personal, Work, so row 2 switches to Work.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		Host.idle();
		assertEquals("Work", m.title());
		assertTrue(m.shown().contains("Report") && !m.shown().contains(welcome));

		View indicator = m.a.findViewById(R.id.viewflowindic);
		long t = SystemClock.uptimeMillis();
		// A tap near the indicator's left edge is expected to step one page back, from Work to
		// Personal.
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		Host.idle();
		assertEquals("Personal", m.title());
	}

	@Test
	public void defaultListFromSettingsOpensFirstAndAGoneOneFallsBackToAll() throws Exception {
		MainScreen m = MainScreen.start();
		ContextManager.putInt("mSelectedList", 2);
		m.restart();
		assertEquals("Work", m.title());
		// Pages are counted from the summary at 0, then "All", Personal and Work, so Work is item
		// 3.
		assertEquals(3, m.vp.getCurrentItem());

		// No starter list has id 99, so the saved choice points at nothing.
		ContextManager.putInt("mSelectedList", 99);
		m.restart();
		assertEquals(m.a.getString(R.string.all_list), m.title());
	}

	@Test
	public void afterARecreateTheListChosenLaterStaysWhenTheUserComesBack() throws Exception {
		MainScreen m = MainScreen.start();
		m.swipe(-1);
		m.c.recreate();
		Host.idle();
		// Recreation builds a new activity and pager, so both references are fetched again; the
		// old ones would still show the earlier state.
		m.a = m.c.get();
		m.vp = (ViewPager) m.a.findViewById(R.id.vp);
		assertEquals("Personal", m.title());
		m.swipe(-1);
		m.c.pause().stop().start().resume();             // back from another screen
		Host.idle();
		assertEquals("Work", m.title());
	}
}
