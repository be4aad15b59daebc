/*
 * Drives the settings screen under Robolectric the way a user would. It checks which entries the
 * trial build disables, and that the full build stores choices that later change the list screen,
 * the sync button and the reminder screen. start commits preferences so launch skips the first-run
 * dialogs, and openSettings clicks the menu item and builds the settings activity from the intent
 * that click recorded. click and choose tap list rows and then idle, so posted work has run before
 * each assertion. Options.VERSION_TYPE is a static that the full-build tests change, and the After
 * method puts it back.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.VersionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DefaultPreferencesTest {

	/** Launches the app past its first run (licence accepted, sync disabled, what's new seen). */
	public static ActivityController<Activity> start() throws Exception {
		// These values are committed before launch so the launched activity finds the licence
		// accepted, sync disabled and the current version already recorded; without them the
		// first-run dialogs seen in FirstRunTest come up instead of the list.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("PREFS_LICENSE_ACCEPT", true)
				.putString("mSync", "2").putInt("PREFS_LAST_RECORDED", VersionHelper.getVersionCode(Host.context())).commit();
		return Host.launch();
	}

	/** Menu → Settings, as the user opens it from the list screen. */
	static DefaultPreferences openSettings(Activity a) {
		shadowOf(a).clickMenuItem(R.id.setting);
		// The menu click only records an intent, so the activity is built from that intent to get
		// its extras; the clear below drops starts made during setup, so later null checks see
		// only starts caused by the test's taps.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		DefaultPreferences p = Robolectric.buildActivity(DefaultPreferences.class, i).setup().get();
		Host.idle();
		shadowOf(p).clearNextStartedActivities();
		return p;
	}

	/** Taps the row of a preference on a preference screen. */
	static void click(PreferenceActivity pa, String key) {
		ListView lv = pa.getListView();
		ListAdapter ad = lv.getAdapter();
		// Rows are matched by identity against findPreference, so the tap lands on that
		// preference's adapter position; if no row holds it, the test fails with the key as the
		// message.
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == pa.findPreference(key)) {
				lv.performItemClick(null, i, ad.getItemId(i));
				Host.idle();
				return;
			}
		fail(key);
	}

	/** Taps a row of the list in the dialog on top. */
	static void choose(int row) {
		// Acts on whichever alert dialog was shown last, so it must follow the click that opened
		// the list; row is the zero-based adapter position.
		ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
		lv.performItemClick(null, row, lv.getAdapter().getItemId(row));
		Host.idle();
	}

	@After
	public void liteAgain() {
		// Without this reset, a full-build test would leave every later test in the full build.
		Options.VERSION_TYPE = Options.VERSION_TRIAL;
	}

	@Test
	public void liteSettingsFromTheMenuHoldEveryItemAndSayWhichAreDisabled() throws Exception {
		Activity a = start().get();
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MARCH, 5, 14, 7, 9);
		CloudTask.dh.getLastSync(0);                     // as a sync stores its time
		CloudTask.dh.updateLastSync(cal.getTimeInMillis());
		DefaultPreferences p = openSettings(a);

		for (String key : new String[] { "pAbout", "mFaq", "mDatabase", "mChangeLogs", "mLastSync", "mAccount", "mReminder",
				"mFixOrder", "mLookAhead", "mSync", "mTextSize", "mSelectedList", "m24hour" })
			assertNotNull(key, p.findPreference(key));
		// The trial build disables these four, and each shows the shared disabled message as its
		// summary instead of its own.
		for (String key : new String[] { "mLookAhead", "mDatabase", "mReminder", "mTextSize" }) {
			assertFalse(key, p.findPreference(key).isEnabled());
			assertEquals(p.getString(R.string.setting_disabled_message), p.findPreference(key).getSummary());
		}
		assertTrue(p.findPreference("pAbout").getTitle().toString().contains(p.getString(R.string.version_lite)));
		// The title holds the stored sync time as two-digit day, short month, four-digit year and
		// 24-hour time, matching the calendar set above.
		assertEquals("Last sync: 05 Mar 2024 14:07:09", p.findPreference("mLastSync").getTitle());

		click(p, "mDatabase");                           // disabled: nothing opens
		assertNull(shadowOf(p).getNextStartedActivity());
		click(p, "pAbout");
		// Enabled entries each act differently: about starts the info screen, the FAQ starts an
		// ACTION_VIEW intent, and change logs show the what's-new text on the current screen.
		assertEquals(InfoTabActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		click(p, "mFaq");
		assertEquals(Intent.ACTION_VIEW, shadowOf(p).getNextStartedActivity().getAction());
		click(p, "mChangeLogs");
		assertTrue(Host.screenText(p).contains(p.getString(R.string.whats_new_message)));
	}

	@Test
	public void fullBuildSettingsAreSavedAndChangeWhatTheAppShowsAndDoes() throws Exception {
		Options.VERSION_TYPE = Options.VERSION_FULL;
		Activity a = start().get();
		ContextManager.getTaskFragment().createBogusTasklist();
		DefaultPreferences p = openSettings(a);

		click(p, "mLookAhead");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Editable typed = ((EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).getText();
		typed.replace(0, typed.length(), "1");           // the preset 7 selected, then 1 and 4 typed
		typed.append("4");
		// The positive button commits whatever text the field holds, so the stored value is the
		// string typed, checked below as "14".
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(p, "mTextSize");
		choose(2);                                       // Large
		click(p, "m24hour");
		// Toggling the 24-hour entry rewrites its summary as a sample time: two digits, a colon
		// and two digits.
		assertTrue(p.findPreference("m24hour").getSummary().toString().matches("\\d\\d:\\d\\d"));
		click(p, "mSelectedList");
		choose(2);                                       // Summary, All lists, Personal…
		assertEquals("Default list: " + p.getString(R.string.list_personal), p.findPreference("mSelectedList").getSummary());
		click(p, "mSync");
		// With no account stored, choosing sync shows the no-account toast, yet the mode list
		// still opens for the choose call below.
		assertEquals(p.getString(R.string.no_account_error), ShadowToast.getTextOfLatestToast());
		choose(1);                                       // Manual

		// All values are stored as strings except the boolean 24-hour flag, so the list positions
		// chosen above come back as "2" and "1".
		assertEquals("14", ContextManager.getPrefString("mLookAhead", null));
		assertEquals("2", ContextManager.getPrefString("mTextSize", null));
		assertTrue(ContextManager.getPrefBool("m24hour", false));
		assertEquals("1", ContextManager.getPrefString("mSync", null));

		p.onBackPressed();
		// Robolectric does not deliver the settings result by itself, so it is handed to the list
		// activity with the code the settings screen set on back; the new look-ahead of 14 is read
		// only after that.
		shadowOf(a).receiveResult(new Intent(a, DefaultPreferences.class), shadowOf(p).getResultCode(), null);
		Host.idle();
		assertEquals(14, Options.LOOK_AHEAD_DAYS);

		Activity again = Host.launch().get();         // opens on the default list, large text
		assertTrue(Host.screenText(again).startsWith(p.getString(R.string.list_personal)));
		assertEquals(again.getResources().getDimensionPixelSize(R.dimen.textsize_item_large),
				((TextView) again.findViewById(R.id.tvTop)).getTextSize(), 0.1);
		again.findViewById(R.id.iSync).performClick();  // manual sync: the sync button syncs
		// In manual mode the sync button starts the sync service, which is checked here by the
		// action of the started service.
		assertEquals("com.obbemex.tasksntodos.Service.SyncrhonizedService", shadowOf(again).getNextStartedService().getAction());
	}

	@Test
	public void fullBuildOpensBackupAndReminderScreensAndReminderSettingsAreSaved() throws Exception {
		Options.VERSION_TYPE = Options.VERSION_FULL;
		DefaultPreferences p = openSettings(start().get());
		click(p, "mDatabase");
		assertEquals(DataPreferences.class.getName(), shadowOf(p).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(p, "mReminder");
		ReminderPreferences r = Robolectric.buildActivity(ReminderPreferences.class,
				shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
		Host.idle();
		// One tap flips vibration; the assertion below expects it stored as false.
		click(r, "mVibration");
		click(r, "mRingtone");
		Intent picker = shadowOf(r).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The picker's result is fed back by hand, and the screen stores the picked URI in its
		// string form under mRingtone.
		shadowOf(r).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertFalse(ContextManager.getPrefBool("mVibration", true));
		assertEquals(tone.toString(), ContextManager.getPrefString("mRingtone", null));
		r.finish();
		// Finishing the reminder screen leaves RESULT_OK for the settings screen that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
	}
}
