package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.idle();
	}

	@Test
	public void eulaThenSyncDisabledGivesStarterListsAndNextStartGoesStraightToThem() throws Exception {
		ActivityController<Activity> c = Host.launch();
		Activity a = c.get();
		assertTrue(Host.screenText(a).contains(a.getString(R.string.eula)));

		click(DialogInterface.BUTTON_POSITIVE);     // Accept
		assertTrue(Host.screenText(a).contains(a.getString(R.string.select_sync_mode)));
		click(DialogInterface.BUTTON_NEGATIVE);     // Sync disabled
		click(DialogInterface.BUTTON_POSITIVE);     // the lite build's limitation screen
		click(DialogInterface.BUTTON_POSITIVE);     // what's new

		String screen = Host.screenText(a);
		assertTrue(screen, screen.contains(a.getString(R.string.list_personal)));
		assertTrue(screen, screen.contains(a.getString(R.string.list_work)));
		assertTrue(screen, screen.contains(a.getString(R.string.list_others)));
		assertEquals(3, CloudTask.dh.getListCount());
		assertEquals(1, CloudTask.dh.getTotalCount());

		c.pause().stop().destroy();
		ShadowDialog.reset();
		Activity again = Host.launch().get();
		String next = Host.screenText(again);
		assertFalse(next, next.contains(again.getString(R.string.eula)));
		assertTrue(next, next.contains(again.getString(R.string.list_personal)));
	}
}
