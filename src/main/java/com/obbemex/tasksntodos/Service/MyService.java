/*
 * Keeps a background thread that, once a day, posts an empty message to a handler that does
 * nothing with it. On each start request, it reads the reminder tasks from the database: each
 * reminder still in the future gets an alarm, and each one already past is shown at once as a
 * notification. onCreate starts the loop and onDestroy stops it through the shared isRun flag plus
 * an interrupt.
 */
package com.obbemex.tasksntodos.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obbemex.tasksntodos.Alarm.AlarmService;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.Notification.GNotification;
import com.obbemex.tasksntodos.Task.CTask;

import java.util.Calendar;
import java.util.List;

public class MyService extends Service{

	 /**
	  * Written by lifecycle callbacks and read by the loop thread, so it is volatile for the loop
	  * to see the stop.
	  */
	 private volatile boolean isRun;
	 private Thread myThread;
	 private final String TAG 		= "MyService";
	 /**
	  * Seconds in one day, 24*60*60 = 86400; times MTOSEC this gives 86,400,000 ms, which still
	  * fits in an int.
	  */
	 private final int post_delay	= 24 * 60 * 60;
	 private final int MTOSEC		= 1000;
	 
	 @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		 this.isRun = true;
		 startService();
		 
	}
	
	@Override
	public void onDestroy() {
		// Ends the background loop; the next onCreate starts a new one.
		this.isRun = false;
		myThread.interrupt();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		setAlarm();
	}

	private void startService()
    {
        Log.d(TAG, "Start Service");
       this.isRun = true;

        myThread = new Thread(new Runnable()
        {
            public void run()
            {
                
                // Any Throwable, including an interrupt during sleep, is swallowed and the loop
                // goes on while isRun stays true; onDestroy clears it and interrupts the sleep.
                while (isRun)
                {
                    try{
                        Log.d(TAG, "Start Handler");
                        handle.sendMessage(handle.obtainMessage());
                         Thread.sleep(post_delay * MTOSEC);
                    }catch (Throwable t)
                    {

                    }
                }
            }
        });
        myThread.start();
    }
	
	Handler handle = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {


        }
    };

    public void setAlarm(){
    	Log.e(TAG, "ON SET ALARM");
        DAO dh = new DAO(getApplicationContext(), MyApplication.getDB());
        List<CTask> reminderTasks = dh.getReminder();
        
        Calendar calNow = Calendar.getInstance();
        for (CTask ctask : reminderTasks) {
           // Treated as milliseconds since the epoch, as setTimeInMillis expects.
           long reminder = ctask.reminderTime;
           Calendar cal = Calendar.getInstance();
           cal.setTimeInMillis(reminder);
          
           // Future reminders are scheduled; past ones are shown right away.
           if(cal.after(calNow))
        	  AlarmService.setAlarm(getApplicationContext(), ctask);
           else{
        	   // The id is narrowed to int and also serves as the notification id, so a second
        	   // past reminder for the same task replaces the first notification.
        	   GNotification.createNotification(this, ctask.getTask().title, (int) ctask.id);
           }
        }
    }
}
