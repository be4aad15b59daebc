package com.obbemex.tasksntodos.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obbemex.tasksntodos.R;

/**
 * Reminder settings (vibration, ringtone), read by GNotification from the default preferences.
 * Reports RESULT_OK to DefaultPreferences when it closes.
 */
public class ReminderPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.reminder_preferences);
	}

	@Override
	public void finish() {
		setResult(RESULT_OK);
		super.finish();
	}
}
