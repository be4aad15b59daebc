package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.util.Log;

import com.obbemex.tasksntodos.MyApplication;

import java.io.IOException;

public class DBExportHelper {

	/**
	 * The silent backup (on exit of the trial build): the same file DataPreferences writes and
	 * restores.
	 */
	public static void EXPORT_DB(Context ctx, String accountName) {
		try {
			new DataXmlExporter(MyApplication.getDB()).export("TNT", "tnt_", accountName);
		} catch (IOException e) {
			Log.e(Constants.LOG_TAG, "Backup failed: " + e.getMessage());
		}
	}
}
