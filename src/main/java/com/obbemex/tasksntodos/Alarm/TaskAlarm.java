/*
 * Builds, per task, a broadcast PendingIntent aimed at GAlarmReceiver. It carries the task title,
 * with a formatted due date appended when there is one, and the int task id; startAlarm then hands
 * it to AlarmManager. The constructor must run first, and the request code is the task id so
 * AlarmService can rebuild a matching intent.
 */
package com.obbemex.tasksntodos.Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obbemex.tasksntodos.BroadcastReceiver.GAlarmReceiver;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskAlarm {
	private PendingIntent mAlarmSender;
	private Context context;	
	
	public TaskAlarm(Context context, CTask ctask){
		this.context = context;
		
		Intent i;
		String taskName = ctask.getTask().title;
		    
		Date date = ctask.getDueDate();
		if (date != null){
			String dueText = context.getResources().getString(R.string.notification_due_on) ; 	    	
	    	// Day, short month name in the device locale, four-digit year; appended straight after
	    	// the due-on string with no separator.
	    	SimpleDateFormat formatter = new SimpleDateFormat ("dd-MMM-yyyy");
	    	String strDueDate = formatter.format(date);
	    	
	    	dueText += strDueDate;
	    	
	    	taskName += dueText;
		}
	    
		int id = (int)ctask.id;
		
		i = new Intent(context, GAlarmReceiver.class);			
		
		i.putExtra("TASK_NAME", taskName);
		i.putExtra("TASK_ID", id);
		
		mAlarmSender = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
	
	}
	
	public void startAlarm(Long milis){			
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads milis as wall-clock epoch milliseconds and wakes the device; a null
		// Long would throw on unboxing.
		am.set(AlarmManager.RTC_WAKEUP, milis, mAlarmSender);
	}
}
