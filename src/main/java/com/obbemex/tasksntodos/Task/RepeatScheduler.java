/*
 * Expands repeating template tasks into concrete dated copies. For each template it steps from
 * lastRepeat with DateUtil.getNextDate while the date passes DateUtil.isWithinThreshold against
 * now and Options.LOOK_AHEAD_DAYS. Each step is saved back to the template row, so the next call
 * resumes where this one stopped. Inserted copies get alarms afterwards, and the total count is
 * returned.
 */
package com.obbemex.tasksntodos.Task;

import android.content.ContentValues;
import android.content.Context;

import com.obbemex.tasksntodos.Alarm.TaskAlarm;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.UI.RepeatDialog;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RepeatScheduler
{
	public static int scheduleRepeatV2( Context ctx, DAO dh )
	{
		List<CTask> ctasks = null;
		Calendar tempCal = Calendar.getInstance();
		int unit, type;
		boolean isAdd;
		int count = 0;

		ctasks = dh.getTemplates();
		for ( CTask task : ctasks )
		{
			Date originalDt = new Date();

			Calendar dueCal = Calendar.getInstance();

			unit = task.repeat_unit;
			type = task.repeat_flag;
			originalDt = dueCal.getTime();
			List<CTask> dups = new ArrayList<CTask>();

			dueCal.setTimeInMillis( task.lastRepeat );
			Date tempNextDt = dueCal.getTime();

			while ( DateUtil.isWithinThreshold( originalDt, Options.LOOK_AHEAD_DAYS, tempNextDt ) )
			{
				CTask dupTask = task.clone();
				dupTask.masterId = task.id;
				// The copy inherits the template's reminderTime from clone; it is replaced only
				// when an offset is set.
				dupTask.getTask().due = DateUtil.DateToRFC3339Zulu( tempNextDt );

				if ( task.reminderOffset != 0 )
				{
					long dt = dupTask.getDefaultReminderInMillis();
					// The reminder is reminderOffset milliseconds before reminderHour:reminderMins
					// on the copy's due day.
					dupTask.reminderTime = dt - task.reminderOffset;
				}

				isAdd = true;
				tempCal.setTime( tempNextDt );

				// weekday repeats skip Saturdays and Sundays
				if ( type == RepeatDialog.INTERVAL_DAYS_IN_WEEKDAYS && ( tempCal.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY || tempCal.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY ) )
				{
					isAdd = false;
				}
				tempNextDt = DateUtil.getNextDate( tempNextDt, unit, type );

				ContentValues cv = new ContentValues();
				// Written for every step, including skipped weekend dates, so those dates are not
				// produced again on a later run.
				cv.put( "_last_repeat", tempNextDt.getTime() );
				dh.updateTable( "TASK", cv, "_id=" + task.id );

				if ( isAdd )
				{
					// The id returned by addTask is kept on the copy before its alarm is created
					// from it.
					dupTask.id = dh.addTask( dupTask );
					dups.add( dupTask );
				}
			}
			count += dups.size();

			for ( CTask dup : dups )
			{
				if ( dup.reminderTime != 0 )
				{
					TaskAlarm alarm = new TaskAlarm( ctx, dup );
					alarm.startAlarm( dup.reminderTime );
				}
			}
		}
		return count;
	}
}
