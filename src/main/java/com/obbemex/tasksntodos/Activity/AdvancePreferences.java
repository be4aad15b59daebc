/*
 * Loads the advance_preferences XML screen and hooks the entry keyed "mCalSel", so a click passes
 * this activity and that preference to CalendarHelper.setCalendarToPush.
 */
package com.obbemex.tasksntodos.Activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.CalendarHelper;

public class AdvancePreferences extends PreferenceActivity{
	
    private final String PREFS_CAL_TO_PUSH = "mCalSel";
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advance_preferences);
		
	    Preference pCalToPush = findPreference(PREFS_CAL_TO_PUSH);
	    // The key must exist in the XML loaded above, or findPreference returns null and this call
	    // throws.
	    pCalToPush.setOnPreferenceClickListener(onCalToPush);
	}
		
	private Preference.OnPreferenceClickListener onCalToPush = new Preference.OnPreferenceClickListener() 
	{
		public boolean onPreferenceClick(Preference preference) 
		{
			CalendarHelper.setCalendarToPush(getOuterClass(), preference);
			// Returning false leaves the click unconsumed, so the preference's own click handling
			// still runs.
			return false;
		}		
	};
	
	private AdvancePreferences getOuterClass()
	{
		return AdvancePreferences.this;
	}
}
