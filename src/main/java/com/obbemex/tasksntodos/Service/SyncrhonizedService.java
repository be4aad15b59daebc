/*
 * Performs one of three sync operations against the task service on its worker thread, chosen by
 * the SERVICE_ACTION extra, and reports the outcome to the caller. onCreate builds one
 * GTaskService2 from the stored token and keeps it in a static field that every later request
 * uses. Requests without a SCRIPT extra, or with an action other than the three known ones, get no
 * reply. A reply carries code 1337 for success or -1 for failure plus the echoed action, sent as a
 * broadcast or through a PendingIntent the caller supplied.
 */
package com.obbemex.tasksntodos.Service;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obbemex.tasksntodos.GTaskService2;

import java.io.IOException;

public class SyncrhonizedService extends IntentService {
	/**
	 * send maps this code to RESULT_OK for pending-intent replies; any other code becomes
	 * RESULT_CANCELED.
	 */
	private static final int SUCCESS = 1337;
	private static GTaskService2 gService;

	public SyncrhonizedService() {
		super("SyncrhonizedService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// If no token was saved, a fixed fallback string is passed on instead of null.
		String authToken = prefs.getString("PREFS_TOKEN", "#*@*@*@");
		gService = new GTaskService2(getApplicationContext(), authToken);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String script = intent.getStringExtra("com.obbemex.SCRIPT");
		String action = intent.getStringExtra("com.obbemex.SERVICE_ACTION");
		Log.d("SYNC_SERVICE", "running");
		if (script != null) {
			if (action
					.equalsIgnoreCase("com.obbemex.SERVICE_ACTION.FULLSYNC")) {
				try {
					// A false result and an IOException both lead to the same failure reply.
					if (gService.synchronize())
						success(intent, "SUCCESS");
					else
						failure(intent, "FAILURE");

				} catch (IOException e) {
					e.printStackTrace();
					failure(intent, "FAILURE");
				}
			} else if (action
					.equalsIgnoreCase("com.obbemex.SERVICE_ACTION.SYNCTASK")) {
				try {
					if (gService.syncUpdatedTask())
						success(intent, "SUCCESS");
					else
						failure(intent, "FAILURE");

				} catch (IOException e) {
					e.printStackTrace();
					failure(intent, "FAILURE");
				}
			} else if (action
					.equalsIgnoreCase("com.obbemex.SERVICE_ACTION.SYNCTASKLIST")) {
				try {
					if (gService.syncTaskList())
						success(intent, "SUCCESS");
					else
						failure(intent, "FAILURE");

				} catch (IOException e) {
					e.printStackTrace();
					failure(intent, "FAILURE");
				}
			}
		}
	}

	private void success(Intent intent, String result) {
		send(intent, result, SUCCESS);
	}

	private void failure(Intent intent, String error) {
		send(intent, error, -1);
	}

	// Replies through the pending result if no broadcast action was given.
	private void send(Intent intent, String result, int code) {
		// The reply copies the request's action, so one receiver can tell which of the three
		// operations finished.
		String broadcast = intent.getStringExtra("com.obbemex.BROADCAST_ACTION");
		
		Intent data = new Intent();
		String action = intent.getStringExtra("com.obbemex.SERVICE_ACTION");
		data.putExtra("com.obbemex.RESULT_CODE",code);
		data.putExtra("com.obbemex.SERVICE_ACTION",action);
		
		if(broadcast == null) {
			// With no pending result, the outcome is dropped; a cancelled pending intent is
			// ignored without any reply.
			PendingIntent pi =  intent.getParcelableExtra("com.obbemex.PENDING_RESULT");
			try {
				if (pi != null) {
					if (code == SUCCESS)
						pi.send(this, Activity.RESULT_OK, data);
					else
						pi.send(this, Activity.RESULT_CANCELED, data);

				}
			} catch (PendingIntent.CanceledException e) {
			} catch (NullPointerException e) {
			}
		}else{
			// setPackage limits delivery to receivers in that package; a null package leaves the
			// broadcast open to any receiver.
			data.setPackage(intent.getStringExtra("com.obbemex.BROADCAST_PACKAGE"));
			data.setAction(broadcast);
			sendBroadcast(data);
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }

}
