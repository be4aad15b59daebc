/*
 * Queries the device's calendars through the CalendarContract provider, shows their names in a
 * pick-list dialog and saves the chosen calendar's id into the given preference.
 */
package com.obbemex.tasksntodos.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.provider.CalendarContract;

import com.obbemex.tasksntodos.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarHelper {

	/**
	 * Lists the device's calendars; the one picked is stored by id under the preference's key
	 * (mCalSel) and shown as its summary.
	 */
	public static void setCalendarToPush(Activity act, final Preference preference) {
		// Both lists are filled in the same cursor order, so the dialog's index which picks the
		// matching id.
		final List<Long> ids = new ArrayList<Long>();
		final List<String> names = new ArrayList<String>();
		Cursor c = act.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
				null, null, null);
		// A null cursor leaves both lists empty, and the dialog then shows only its title.
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
				names.add(c.getString(1));
			}
			c.close();
		}

		new AlertDialog.Builder(act)
				.setTitle(R.string.prefs_cal_to_push)
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// putLong goes through the preference's own editor, so the id lands in the
						// store the preference reads.
						preference.getEditor().putLong(preference.getKey(), ids.get(which)).commit();
						preference.setSummary(names.get(which));
					}
				}).show();
	}
}
