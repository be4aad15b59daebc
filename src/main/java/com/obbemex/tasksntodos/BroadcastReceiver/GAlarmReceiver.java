package com.obbemex.tasksntodos.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obbemex.tasksntodos.Notification.GNotification;

/**
 * Fires for alarms set through TaskAlarm and turns the extras into a notification.
 */
public class GAlarmReceiver extends BroadcastReceiver {
	public final String TAG = "GAlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String taskName = intent.getStringExtra("TASK_NAME");
		// -1 when the intent carries no TASK_ID. It is passed on as the notification id.
		int id = intent.getIntExtra("TASK_ID", -1);
		
		GNotification.createNotification(context, taskName, id);
		Log.e(TAG, "GAlarmReceiver started");
	}
}
