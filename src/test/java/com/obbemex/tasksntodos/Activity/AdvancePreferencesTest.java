/*
 * Checks that the calendar chosen in the advanced settings is saved as its id and shown by its
 * name. A fake provider registered under the calendar authority supplies two calendars. The test
 * opens the settings, follows the mCalendar item to AdvancePreferences, picks the second entry of
 * mCalSel, and reads the stored long and the summary.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.obbemex.tasksntodos.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancePreferencesTest {

	/** The device's calendars: two of them. */
	public static class Calendars extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Selection, arguments and order are ignored. The cursor takes the caller's projection as
		 * its column names, so each two-value row assumes two columns (id, then name); any other
		 * projection length makes addRow throw.
		 */
		public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] { 3L, "Home" });
			c.addRow(new Object[] { 8L, "Office" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void choosingACalendarFromTheSettingsStoresIt() throws Exception {
		// Registered before the settings open, so AdvancePreferences' calendar query reaches this
		// fake.
		Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
		DefaultPreferences settings = DefaultPreferencesTest.openSettings(DefaultPreferencesTest.start().get());
		DefaultPreferencesTest.click(settings, "mCalendar");
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(AdvancePreferences.class.getName(), opened.getComponent().getClassName());
		AdvancePreferences p = Robolectric.buildActivity(AdvancePreferences.class, opened).setup().get();
		// Lets work queued while AdvancePreferences started finish before its entries are clicked.
		Host.idle();
		DefaultPreferencesTest.click(p, "mCalSel");
		// Index 1 must land on the provider's second row, so the assertions expect id 8 and
		// "Office" rather than 3 and "Home".
		DefaultPreferencesTest.choose(1);
		assertEquals(8L, PreferenceManager.getDefaultSharedPreferences(p).getLong("mCalSel", -1));
		assertEquals("Office", p.findPreference("mCalSel").getSummary());
	}
}
