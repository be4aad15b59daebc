/*
 * Checks the first-launch sequence of licence, sync-mode choice, trial notice and what's-new. It
 * also checks that a second launch skips that sequence, and that a start through the widget action
 * still leaves the next normal start its full sync. click taps a button of the latest alert dialog
 * and idles so the next dialog is on screen, so the taps must follow the order in which the
 * dialogs appear.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.VersionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		// After a fresh first run with sync disabled, the store holds three starter lists and a
		// single item across all of them.
		assertEquals(3, CloudTask.dh.getListCount());
		assertEquals(1, CloudTask.dh.getTotalCount());

		c.pause().stop().destroy();
		// Clears Robolectric's record of shown dialogs, so the second launch's screen text holds
		// only what that launch shows.
		ShadowDialog.reset();
		Activity again = Host.launch().get();
		String next = Host.screenText(again);
		assertFalse(next, next.contains(again.getString(R.string.eula)));
		assertTrue(next, next.contains(again.getString(R.string.list_personal)));
	}

	@Test
	public void aStartFromTheWidgetLeavesTheNextNormalStartItsFullSync() throws Exception {
		// Seeds an accepted licence, sync mode "1" and an account name, so the widget start and
		// the launch below go straight to the list with an account present; the Host instance is
		// kept so its server can be stopped at the end.
		Host host = new Host();
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("PREFS_LICENSE_ACCEPT", true).putString("mSync", "1")
				.putInt("PREFS_LAST_RECORDED", VersionHelper.getVersionCode(Host.context())).commit();
		Host.context().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("accountName", Host.ACCOUNT).commit();
		Intent widget = new Intent(Host.context(), CloudTask.class).setAction("AppWidgetList");
		Robolectric.buildActivity(CloudTask.class, widget).setup().pause().stop().destroy();
		// The empty loop after idling drains every service start queued by the widget launch, so
		// the next read sees only what the later normal launch starts.
		Host.idle();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);

		Host.launch();
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The normal start's service request must still carry the full-sync extra, which shows the
		// widget start did not use it up.
		assertEquals("com.obbemex.SERVICE_ACTION.FULLSYNC", sync.getStringExtra("com.obbemex.SERVICE_ACTION"));
		host.server.stop();
	}
}
