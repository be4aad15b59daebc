package com.obbemex.tasksntodos.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.obbemex.tasksntodos.Activity.TaskViews;
import com.obbemex.tasksntodos.R;

/**
 * Posts one reminder notification per task; calling again for the same task replaces the shown one
 * and its tap intent.
 */
public class GNotification {

	@SuppressWarnings("deprecation")
	public static void createNotification(Context ctx, String text, int taskId){
        int icon = R.drawable.icon;
        
        // Text to be displayed in the ticker for accessibility.
        CharSequence tickerText = text;
        
        // The time the event occurred. The notification panel would sort by this 
        // order.
        long when = System.currentTimeMillis();
        
        Context context = ctx;
        // Used to set the text notification
        CharSequence contentTitle = context.getResources().getString(R.string.task_notification);
        // Used to set the text of the submessage notification.
        
        CharSequence contentText = text;
        
        // Set the destination of the Intent. The task id is used as the request code,
        // so each task gets its own pending intent.
        Intent notificationIntent = new Intent(context, TaskViews.class);

        // Pass some information to Display Activity.
        notificationIntent.putExtra("TASK_ID", taskId);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so the
        // TASK_ID extra always comes from this call.
        PendingIntent contentIntent = 
        		PendingIntent.getActivity(context, taskId,
        				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        final Notification notification =
        		new Notification(icon, tickerText, when);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Vibration stays on unless the user has switched it off.
        boolean isVibrate =  sp.getBoolean("mVibration", true);
        String customSoundUri = sp.getString("mRingtone", null);
        // Only a missing "mRingtone" key falls back to the default sound; any stored value is used
        // as the sound URI.
        boolean isCustomSound = customSoundUri == null? false:true;
        
        if(isVibrate)
        	notification.defaults |=Notification.DEFAULT_VIBRATE;
		
        if(isCustomSound)
        	notification.sound = Uri.parse(customSoundUri);
	    else
	    	notification.defaults |=Notification.DEFAULT_SOUND;
        
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
        notification.contentIntent = contentIntent;
        // Dismiss the notification once it is selected.
        notification.flags |= Notification.FLAG_AUTO_CANCEL; 
        // Because the ID is the task id, an existing notification for the task is
        // updated.
        NotificationManager mNotificationManager =
		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(taskId, notification);
    }
}
