/*
 * A settings screen that chooses which task list one home-screen widget shows. It reads the widget
 * id from the launching intent and closes at once if none was given. It then fills a list
 * preference with every stored list plus a leading "all lists" entry whose id is -2. Pressing back
 * redraws that widget through TaskWidgetProvider.updateAppWidget and returns RESULT_OK with the
 * id. When the widget reopens this screen from its title, status_old is true, the cancel entry is
 * disabled and back also broadcasts a data refresh.
 */
package com.obbemex.tasksntodos.HCWidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.VersionHelper;

import java.util.List;

public class AppWidgetConfigureHC2x2 extends PreferenceActivity {
	
	private static final String PREF_LIST_KEY = "mList";
	private static final String PREF_SORT_KEY = "mSort";
	private static final String PREF_CANCEL_KEY = "mCancel";
	
	
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * True only when TaskWidgetProvider launched this screen from an existing widget; a missing
	 * extra leaves it false.
	 */
	private boolean status_old = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        addPreferencesFromResource(R.xml.widget_preference_hc);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if (extras != null) {
	        mAppWidgetId = extras.getInt(
	                AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        
        setupList();
        
        status_old = intent.getExtras().getBoolean(TaskWidgetProvider.APP_WIDGET_STATUS_OLD);
        String message = getResources().getString(R.string.not_honeycomb_error);
        // Cancel finishes without setting a result, so the activity keeps its default
        // RESULT_CANCELED rather than the RESULT_OK set in onBackPressed.
        Preference pf = findPreference(PREF_CANCEL_KEY);		
		
        if(status_old)
        	pf.setEnabled(false);
        
        pf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				finish();
				return false;
			}
		});
        
        // Collection widgets need Honeycomb APIs, so older systems see a message and the screen
        // closes.
        if(!VersionHelper.isHoneyComb()){
        	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        	finish();
        }
	}

	@Override
	public void onBackPressed() {
		// TaskWidgetProvider.onReceive answers this action by calling
		// notifyAppWidgetViewDataChanged, so the row factories reload with the newly chosen list.
		if(status_old){
			Intent updateWidgetIntent = new Intent(getApplicationContext(), TaskWidgetProvider.class);
			updateWidgetIntent.setAction(TaskWidgetProvider.APP_WIDGET_UPDATE);
		    updateWidgetIntent.putExtra(TaskWidgetProvider.APP_WIDGET_ID, mAppWidgetId);
		    getApplicationContext().sendBroadcast(updateWidgetIntent);
		}
			// Rebuilds the header title and click intents so they carry the list id just chosen.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			TaskWidgetProvider.updateAppWidget(getApplicationContext(), appWidgetManager, mAppWidgetId);
		
		// A newly placed widget is kept by the host only when the result is RESULT_OK with its id.
		Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		
		super.onBackPressed();
	}

	private void setupList(){
        ListPreference p = (ListPreference) findPreference(PREF_LIST_KEY);
        // The key gets the widget id appended, e.g. widget 17 uses "mList17", so each widget keeps
        // its own choice.
        p.setKey(PREF_LIST_KEY + mAppWidgetId);
        
        DAO dh = new DAO(this, MyApplication.getDB());
        List<CTaskList> ctls = dh.getAllList();
        
        String all_list = getResources().getString(R.string.all_list);
        
        // The synthetic entry at position 0 has id -2, the value the widget code treats as all
        // lists.
        CTaskList fakeAllList = new CTaskList();
        fakeAllList.setTask(new TaskList());
        fakeAllList.getTaskList().title = all_list;
        fakeAllList.id = -2;
        ctls.add(0, fakeAllList);
        
        CharSequence[] entries = new CharSequence[ctls.size()];
        CharSequence[] entryValues = new CharSequence[ctls.size()];
        
        for(int i=0 ; i < ctls.size() ; i++){
        	CTaskList ctl = ctls.get(i);
        	entries[i] = ctl.getTaskList().title;
        	// Values are ids in string form, so the chosen value is stored as text, e.g. "-2".
        	entryValues[i] = String.valueOf(ctl.id);
        }
        
        p.setEntries(entries);
        p.setEntryValues(entryValues);
        // With no saved choice, the all-lists entry at index 0 is preselected.
        p.setDefaultValue(entryValues[0]);
	}	
}
