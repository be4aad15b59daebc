/*
 * Checks that the upgrade prompts send the user to the pro app's store page, and holds two helpers
 * other tests reuse. start() writes the preferences that skip the first-run dialogs, so it has to
 * run before the activity is created. acceptAndCheckStorePage() presses the latest dialog's
 * positive button and expects an ACTION_VIEW intent for the store page. The test reaches such a
 * dialog first from the upgrade menu item. It then reaches one from the share action on a list's
 * quick bar, after adding that list with the summary page's quick-add field.
 */
package com.obbemex.tasksntodos.Util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

	/** Launches the app past its first run (licence accepted, sync off, what's new seen). */
	public static Activity start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("PREFS_LICENSE_ACCEPT", true)
				.putString("mSync", "2").putInt("PREFS_LAST_RECORDED", 1).commit();
		return Host.launch().get();
	}

	/** Takes the prompt's positive button and checks that the pro app's store page was asked for. */
	public static void acceptAndCheckStorePage(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent i = shadowOf((Application) Host.context()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=com.obbemex.tasksntodos10", i.getDataString());
	}

	@Test
	public void menuUpgradeAndListShareOfferTheProStorePage() throws Exception {
		Activity a = start();
		shadowOf(a).clickMenuItem(R.id.upgrade);
		Host.idle();
		acceptAndCheckStorePage(a.getString(R.string.upgrade));

		// A full-version action: share on a list's quick bar in the summary page
		a.onBackPressed();
		Host.idle();
		((EditText) a.findViewById(R.id.etQTitle)).setText("Shopping");
		a.findViewById(R.id.iAdd).performClick();
		Host.idle();
		ListView lists = (ListView) a.findViewById(R.id.lvTaskList);
		// The list just added is the last row; the long press passes that row as both position and
		// id.
		int row = lists.getCount() - 1;
		lists.getOnItemLongClickListener().onItemLongClick(lists, lists.getChildAt(row), row, row);
		// The quick bar lives in a popup window; the first child of its content holds the actions,
		// and the third of those (index 2) must be share.
		ViewGroup bar = (ViewGroup) ((ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertEquals(a.getString(R.string.share), ((TextView) bar.getChildAt(2)).getText().toString());
		// Share is a full-version action, so in this build it brings up the pro-only prompt.
		bar.getChildAt(2).performClick();
		Host.idle();
		acceptAndCheckStorePage(a.getString(R.string.err_msg_pro_only));
	}
}
