/*
 * Shows one task, read by local id from the TASK_ID extra through a DAO built on the app database,
 * and offers four actions on it. Dismiss clears the reminder, Edit hands the task to
 * TaskAddFragmentActivity with action 2, and Mark complete stamps completion and clears the
 * reminder and master link; each of these finishes the screen at once. Remind me picks a snooze
 * offset or a custom time, stores reminderTime and reminderOffset with dh.updateTask, and
 * schedules an alarm through AlarmService before finishing.
 */
package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obbemex.tasksntodos.Alarm.AlarmService;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.UI.CustomReminderDialog;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TaskViews extends Activity {

	/**
	 * Built fresh in onCreate on MyApplication's database, unlike the screens that share
	 * CloudTask's DAO.
	 */
	private DAO dh;
	/**
	 * The displayed task; every button edits this object and writes it back through dh.
	 */
	private CTask ctask;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_view2);

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		TextView tvNotes = (TextView)findViewById(R.id.tvNotes);
		TextView tvDue = (TextView)findViewById(R.id.tvDue);
		TextView tvPri = (TextView)findViewById(R.id.tvPri);
		CheckBox chkPri = (CheckBox)findViewById(R.id.chkPri);
		Button btDismiss = (Button)findViewById(R.id.btDismiss);
		Button btEdit = (Button)findViewById(R.id.btEdit);
		Button btMarkCompleted = (Button)findViewById(R.id.btMarkComplete);
		Button btRemind = (Button)findViewById(R.id.btRemind);
		
		// Indexed by ctask.priLvl, so priority levels must lie in 0..3, with 0 meaning none and 3
		// high; any other value throws ArrayIndexOutOfBoundsException.
		String[] PRI_LEVEL = new String[]{s(R.string.priority_none),s(R.string.priority_low),s(R.string.priority_medium),s(R.string.priority_high)};
		
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		int id = bundle.getInt("TASK_ID");
		
		if(id == -1)
		{
			finish();
		}

		dh = new DAO(this,MyApplication.getDB());
		ctask = dh.getCTaskByLocalId(id);
		
		// A null lookup is reported as a deleted task, and no views or listeners are set up.
		if(ctask == null)
		{
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.err_msg_task_deleted), Toast.LENGTH_LONG).show();
			finish();
			
		}
		else
		{
			tvTitle.setText(ctask.getTask().title);


			// A priority task shows a checked, disabled box, so the flag cannot be toggled here;
			// otherwise the box keeps its layout state.
			if(ctask.priority)
			{
                chkPri.setChecked(true);
                chkPri.setEnabled(false);
            }

			if(ctask.getTask().due != null)
			{
				Date dt = ctask.getDueDate();
				// Formats as a two-digit day, the abbreviated month name in the default locale,
				// and a four-digit year.
				tvDue.setText(new SimpleDateFormat("dd-MMM-yyyy").format(dt));
			}

			if(ctask.getTask().notes != null){
			tvNotes.setText(ctask.getTask().notes);
                // Linkify.ALL makes web addresses, e-mail addresses, phone numbers and map
                // addresses in the notes clickable.
                Linkify.addLinks(tvNotes, Linkify.ALL);
			}
			else 
			{
				tvNotes.setText(R.string.none);
			}
			
			
			tvPri.setText(PRI_LEVEL[ctask.priLvl]);
			
			btDismiss.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					removeReminder();
					finish();
					
				}
			});
			
			btEdit.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					Intent i = new Intent(getApplicationContext(),TaskAddFragmentActivity.class);
					i.putExtra("TASK_ACTION", 2);
					// Action 2 asks TaskAddFragmentActivity to open this task in its list; this
					// view finishes right after starting it.
					i.putExtra("TASK_ID", ctask.id);
					i.putExtra("TASK_LIST_ID", ctask.lid);
					startActivity(i);
					finish();
				}
			});
			
			btMarkCompleted.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					// completed and updated are stamped by different DateUtil methods; zeroing
					// both reminder fields and any masterId leaves the completed task with no
					// reminder or master link.
					ctask.getTask().status = CTask.CONST_COMPLETED;
					ctask.getTask().completed = DateUtil.RFC3339Now2();
					ctask.getTask().updated = DateUtil.RFC3339Now();
					ctask.reminderOffset = 0L;
					ctask.status = DAO.STATUS_MODIFIED;
					ctask.reminderTime = 0L;
					if(ctask.masterId != 0)
					{
						ctask.masterId = 0L;
					}
					dh.updateTask(ctask);
					finish();
				}
			});
			
			btRemind.setOnClickListener(onRemindMeClickListener);
		}
		
	}
	
	private View.OnClickListener onRemindMeClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			setupReminder();

		}
	};
	
	private TaskViews getOuterClass()
	{
		return this;
	}
	
	private void setupReminder() 
	{

		AlertDialog.Builder d = new AlertDialog.Builder(this);

		// Labels and values are parallel arrays: entry k of snoozeVal is the millisecond offset
		// for label k, except the last entry, which opens the custom dialog instead.
		String snoozeStr[] = getResources().getStringArray(
				R.array.snooze_array);
		final String snoozeVal[] = getResources().getStringArray(
				R.array.snooze_array_value);

		d.setTitle(R.string.snooze_reminder);
		// Item 0 starts checked; tapping any item acts at once, with no confirm button.
		d.setSingleChoiceItems(snoozeStr, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {

						if (which != snoozeVal.length - 1) 
						{

							// For example, a value of 600000 sets reminderTime ten minutes from
							// now; a non-numeric value would throw NumberFormatException.
							int offset = Integer.valueOf(snoozeVal[which]);
							Calendar c = Calendar.getInstance();
							c.add(Calendar.MILLISECOND, offset);
							long setRemMillis = c.getTimeInMillis();
							ctask.reminderTime = c.getTimeInMillis();
							
						
							
							if(ctask.getTask().due != null)
							{
								Long dueMillis = ctask.getDefaultReminderInMillis();
								// The offset is how far the default reminder lies after the chosen
								// time: a default reminder at T and a snooze ending 5 minutes
								// before T give 300000.
								ctask.reminderOffset = dueMillis - setRemMillis;// set task's reminder offset
							}
							else
							{
								ctask.reminderOffset =0L;
							}
							
							dh.updateTask(ctask);								// update the task so that offset is set
	
							// Scheduled after the save, so the alarm is set from the task as
							// stored.
							AlarmService.setAlarm(getOuterClass(), ctask);

							dialog.dismiss();
							finish();
						}

						else
						{
							Calendar cal = Calendar.getInstance();
							Calendar due = Calendar.getInstance();
							if(ctask.getTask().due != null) due.setTime(ctask.getDueDate());

							// The custom dialog starts from now, uses the due date or now when
							// there is none, and receives the current reminderTime, where 0 means
							// no reminder.
							final CustomReminderDialog crd = new CustomReminderDialog(TaskViews.this,cal, due, ctask.reminderTime);
							crd.setDialogResult(new CustomReminderDialog.OnMyDialogResult() {

								public void finish(Calendar cal) {

								
									if (cal != null) 
									{
										Long setRemMillis = cal.getTimeInMillis();
										Long dueMillis = ctask.getDefaultReminderInMillis();// get reminder
										ctask.reminderTime = setRemMillis;// set reminder in millis

										// Same offset rule as the snooze path: default reminder
										// minus chosen time, or 0 when the task has no due date.
										if(ctask.getTask().due != null)
										{
											ctask.reminderOffset = dueMillis - setRemMillis;// set task's reminder offset
										}
										else
										{
											ctask.reminderOffset = 0L;// clear task's reminder offset
										}
										
									}
									else 
									{
										// cal null so delete reminder
										ctask.reminderTime = 0L;// reminder in millis
										ctask.reminderOffset = 0L;	// clear offset
									}

									dh.updateTask(ctask);							// update the task
									
									
									// Only a non-zero time is scheduled; a cleared reminder is
									// saved, but AlarmService is not called.
									if(ctask.reminderTime != 0)
									{
										
										// Reminder is set, check and start Alarm
										AlarmService.setAlarm(getOuterClass(), ctask);
									
									
									}
									
									crd.dismiss();
									dialog.dismiss();
									 // Closes both dialogs and the activity once the user has
									 // picked a time or removed the reminder.
									 getOuterClass().finish();
								}

								
							});
							crd.show();

							
						}

					}
				});

		d.show();

	}
	
	
	/**
	 * Short helper for resource strings, used to build PRI_LEVEL.
	 */
	private String s(int resourceId)
	{
		return getResources().getString(resourceId);
	}
	
	
	/**
	 * Clears both reminder fields and bumps updated before saving; unlike Mark complete, it leaves
	 * the task's status unchanged.
	 */
	private void removeReminder() 
	{

		ctask.reminderTime = 0L;
		ctask.reminderOffset = 0L;

		ctask.getTask().updated = DateUtil.RFC3339Now();
		dh.updateTask(ctask);

		
		
	}




	@Override
	protected void onStop() {


		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



}
