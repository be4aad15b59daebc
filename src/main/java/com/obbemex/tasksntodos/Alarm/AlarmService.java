/*
 * Static helpers that schedule and remove a task's reminder. setAlarm delegates to TaskAlarm at
 * ctask.reminderTime. cancelAlarm rebuilds an equivalent broadcast PendingIntent to drop the
 * AlarmManager entry, then clears the notification that carries the same int id.
 */
package com.obbemex.tasksntodos.Alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obbemex.tasksntodos.BroadcastReceiver.GAlarmReceiver;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmService{
	
	public static void setAlarm(Context ctx, CTask ctask){				
		
		TaskAlarm alarm = new TaskAlarm(ctx, ctask);
		alarm.startAlarm(ctask.reminderTime);	
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ctask.reminderTime);
	}
	
	/**
	 * The rebuilt PendingIntent matches the one from TaskAlarm by receiver class and request code
	 * (the task id). Extras play no part in matching, so the name text need not be identical.
	 */
	public static void cancelAlarm(Context ctx, CTask ctask){
	    String taskName = ctask.getTask().title;
	    
	    Date date = ctask.getDueDate();
		if (date != null){
			String dueText = ctx.getResources().getString(R.string.notification_due_on) ; 	    	
	    	SimpleDateFormat formatter = new SimpleDateFormat ("dd-MMM-yyyy");
	    	String strDueDate = formatter.format(date);
	    	
	    	dueText += strDueDate;
	    	
	    	taskName += dueText;
		}
	    
	    // The long task id is cast to int and used both as request code and as notification id, so
	    // both cancels target this task.
	    int id = (int)ctask.id;
		
		Intent i;
		
		i = new Intent(ctx, GAlarmReceiver.class);			
		
		i.putExtra("TASK_NAME", taskName);
		i.putExtra("TASK_ID", id);
		
		// With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is returned with its extras
		// replaced, and that is the object am.cancel removes.
		PendingIntent cancelIntent = PendingIntent.getBroadcast(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT);					
			
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(cancelIntent);
		
		NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any shown notification whose id equals the task id.
		mNotificationManager.cancel(id);
	}

}
