/*
 * Runs a database export on the service's worker thread each time it is started, passing the
 * account name saved under "accountName" in the private "MyPrefs" preferences, or null when none
 * was saved.
 */
package com.obbemex.tasksntodos.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obbemex.tasksntodos.Util.DBExportHelper;

public class BackupService extends IntentService {

	
	public BackupService() {
		super("Backup Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		String accountName = prefs.getString("accountName", null);
		DBExportHelper.EXPORT_DB(getApplicationContext(), accountName);
	}

}
