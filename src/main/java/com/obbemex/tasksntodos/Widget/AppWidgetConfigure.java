package com.obbemex.tasksntodos.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;

import java.util.List;

/**
 * Picks the list one widget shows, as AppWidgetConfigureHC2x2 does: every list plus "All Lists"
 * (-2), saved as a String under "mList" + widget id in the default preferences. Picking a list or
 * Back redraws the widget and returns RESULT_OK. This class serves WidgetProvider and its
 * subclasses; the others override updateWidget with their own provider.
 */
public class AppWidgetConfigure extends PreferenceActivity {

	private static final String PREF_LIST_KEY = "mList";

	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * The list id saved for the widget, or -1 when none is.
	 */
	public static int loadIntPref(Context context, int appWidgetId) {
		String lid = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LIST_KEY + appWidgetId, null);
		return lid == null ? -1 : Integer.parseInt(lid);
	}

	public static void deleteTitlePref(Context context, int appWidgetId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_LIST_KEY + appWidgetId).commit();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		addPreferencesFromResource(R.xml.widget_preference);
		setupList();
	}

	/**
	 * Redraws the widget; subclasses redraw it with their own provider.
	 */
	protected void updateWidget(AppWidgetManager appWidgetManager) {
		WidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);
	}

	@Override
	public void onBackPressed() {
		done();
	}

	private void done() {
		updateWidget(AppWidgetManager.getInstance(this));

		// RESULT_OK with the id makes the host keep a newly placed widget.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	private void setupList() {
		ListPreference p = (ListPreference) findPreference(PREF_LIST_KEY);
		p.setKey(PREF_LIST_KEY + mAppWidgetId);

		List<CTaskList> ctls = new DAO(this, MyApplication.getDB()).getAllList();
		CharSequence[] entries = new CharSequence[ctls.size() + 1];
		CharSequence[] entryValues = new CharSequence[ctls.size() + 1];
		entries[0] = getString(R.string.all_list);
		entryValues[0] = "-2";
		for (int i = 0; i < ctls.size(); i++) {
			entries[i + 1] = ctls.get(i).getTaskList().title;
			entryValues[i + 1] = String.valueOf(ctls.get(i).id);
		}
		p.setEntries(entries);
		p.setEntryValues(entryValues);
		// Marks the saved choice; none saved yet is all lists.
		int lid = loadIntPref(this, mAppWidgetId);
		p.setValue(String.valueOf(lid == -1 ? -2 : lid));

		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Saved here, since the preference itself saves only after this returns.
				PreferenceManager.getDefaultSharedPreferences(AppWidgetConfigure.this).edit()
						.putString(preference.getKey(), (String) newValue).commit();
				done();
				return true;
			}
		});
	}
}
