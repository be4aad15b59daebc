/*
 * Represents one task as a wrapped Google Tasks API Task plus local fields for tree position,
 * repeats, reminders, priority, photos, map and list id. The due date lives in the wrapped task as
 * an RFC 3339 string, and the date and reminder helpers parse it through DateUtil. The two
 * reminder getters turn that due date into epoch milliseconds at reminderHour:reminderMins. The
 * status field holds the DAO sync state. The two clone methods build fresh tasks marked
 * DAO.STATUS_MODIFIED so that they get saved and synced as changed rows.
 */
package com.obbemex.tasksntodos.Task;

import android.text.format.DateFormat;
import android.util.Log;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Map.MapItem;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import library.GTree;

public class CTask
{
	public long id;
	public long masterId;
	/**
	 * A value above 0 means the task has a parent (see hasParent); TaskCollections stores the
	 * parent task's id here.
	 */
	public long parent;
	/**
	 * Holds the id of the task this one sits directly after under the same parent, with 0 when it
	 * comes first; hasSibling tests for a value above 0.
	 */
	public long sibling;
	public int repeat_unit;
	public int repeat_flag;
	/**
	 * Milliseconds that RepeatScheduler subtracts from the default reminder time of each generated
	 * copy; 0 disables that step.
	 */
	public long reminderOffset;
	public int indent;
	public long reminder;
	/**
	 * Epoch milliseconds of the next date RepeatScheduler will generate for a template; it resumes
	 * from here on each run.
	 */
	public long lastRepeat;
	public long reminderTime;
	/**
	 * With the default 23:59 the default reminder falls at one minute to midnight on the due day.
	 */
	public int reminderHour = 23;
	public int reminderMins = 59;
	public TaskRepeat repeat;
	public List<String> photos;
	public MapItem map;
	public GTree<CTask> node = null;
	public int colorInd;
	public int priLvl;
	public boolean priority;
	public static String CONST_NEEDSACTION = "needsAction";
	public static String CONST_COMPLETED = "completed";
	public static int CONST_HIDDEN = 1;
	public static int CONST_NOTHIDDEN = 0;
	public static int CONST_IS_TEMPLATE = 1;
	public static int CONST_NOT_TEMPLATE = 0;
	public int taskType;
	public int lid;
	public String lastUpdated;
	/**
	 * Sync state read and written through getModified/setModified; it starts as DAO.STATUS_NONE.
	 */
	public int status;
	public int isTemplate;
	public Task task;

	public CTask()
	{
		reminderTime = reminderOffset = 0;
		isTemplate = CONST_NOT_TEMPLATE;
		priLvl = colorInd = 0;
		// Each new task gets its own empty list, but both clone methods replace it with the
		// source's list reference, so the copies share one list.
		photos = new ArrayList<String>();
		priority = false;
		masterId = 0;
		indent = 0;
		repeat = null;
		status = DAO.STATUS_NONE;
		map = null;
	}

	public long getReminderOffset()
	{
		return reminderOffset;
	}

	public void setReminderOffset( long reminderOffset )
	{
		this.reminderOffset = reminderOffset;
	}

	public int getLid()
	{
		return lid;
	}

	public void setLid( int lid )
	{
		this.lid = lid;
	}
	
	public long getReminderTime()
	{
		return reminderTime;
	}

	public void setReminderTime( long reminderTime )
	{
		this.reminderTime = reminderTime;
	}

	public int getRepeat_unit()
	{
		return repeat_unit;
	}

	public void setRepeat_unit( int repeat_unit )
	{
		this.repeat_unit = repeat_unit;
	}

	public int getRepeat_flag()
	{
		return repeat_flag;
	}

	public void setRepeat_flag( int repeat )
	{
		this.repeat_flag = repeat;
	}

	/**
	 * Resolves the list's GID through the static CloudTask.dh, which must be set before this is
	 * called; the overload below takes the DAO explicitly.
	 */
	public String getListGID()
	{
		return CloudTask.dh.getGID( lid );
	}

	public String getListGID( DAO dh )
	{
		return dh.getGID( lid );
	}

	public int getTaskType()
	{
		return taskType;
	}

	public void setTaskType( int taskType )
	{
		this.taskType = taskType;
	}

	/**
	 * Autoboxes the primitive field, so the result is never null.
	 */
	public Long getReminder()
	{
		return reminder;
	}

	public void setReminder( Long reminderTime )
	{
		this.reminder = reminderTime;
	}

	public Task getTask()
	{
		return task;
	}

	public void setTask( Task task )
	{
		this.task = task;
	}

	public int getModified()
	{
		return status;
	}

	public void setModified( int m )
	{
		status = m;
	}

	public String getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated( String lastUpdated )
	{
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Both status checks compare case-insensitively and need task and task.status to be non-null,
	 * or they throw NullPointerException.
	 */
	public boolean isActive()
	{
		return task.status.equalsIgnoreCase( CONST_NEEDSACTION );
	}

	public boolean isCompleted()
	{
		return task.status.equalsIgnoreCase( CONST_COMPLETED );
	}

	public boolean hasDueDate()
	{
		if ( task.due != null )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the wrapped task has no due string; otherwise it returns whatever
	 * DateUtil.parseRFC3339 yields.
	 */
	public Date getDueDate()
	{
		Date dt = null;

		if ( task.due != null )
		{
			dt = DateUtil.parseRFC3339( task.due );
		}
		return dt;
	}

	/**
	 * Returns 0 when there is no due date. Otherwise it keeps the due date's calendar day in the
	 * default time zone and sets the clock to reminderHour:reminderMins:00, so with the defaults a
	 * task gets 23:59:00 on its due day; the millisecond field is left as parsed.
	 */
	public Long getDefaultReminderInMillis()
	{
		Long dt = 0l;
		Date defaultDate = null;
		Calendar dueCal = Calendar.getInstance();

		defaultDate = getDueDate();
		if ( defaultDate != null )
		{
			dueCal.setTime( defaultDate );
			dueCal.set( Calendar.HOUR_OF_DAY, reminderHour );
			dueCal.set( Calendar.MINUTE, reminderMins );
			dueCal.set( Calendar.SECOND, 0 );

			dt = dueCal.getTimeInMillis();
		}
		return dt;
	}

	/**
	 * Computes the same value as getDefaultReminderInMillis and also logs the title with the
	 * formatted date, then the hour and minute, under the tag MyService. With no due date, the
	 * logged time comes from epoch 0.
	 */
	public Long getReminderDate()
	{
		Long dt = 0l;
		Date defaultDate = null;
		Calendar dueCal = Calendar.getInstance();

		defaultDate = getDueDate();
		if ( defaultDate != null )
		{
			dueCal.setTime( defaultDate );
			dueCal.set( Calendar.HOUR_OF_DAY, reminderHour );
			dueCal.set( Calendar.MINUTE, reminderMins );
			dueCal.set( Calendar.SECOND, 0 );

			dt = dueCal.getTimeInMillis();
			String date = DateFormat.format( "dd/MM/yyyy hh:mm:ss", dueCal ).toString();

			Log.e( "MyService", task.title + " : " + date );
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( dt );
		Log.e( "MyService", "" + cal.getTime().getHours() );
		Log.e( "MyService", "" + cal.getTime().getMinutes() );
		return dt;
	}

	public boolean hasParent()
	{
		return parent > 0l;
	}

	public boolean hasSibling()
	{
		return sibling > 0l;
	}

	/**
	 * Requires the wrapped task to be set; the date is stored as a UTC RFC 3339 string.
	 */
	public void setDueDate( Date dt )
	{
		String dtString = DateUtil.DateToRFC3339Zulu( dt );
		getTask().due = dtString;
	}

	/**
	 * Copies title, notes, due date, priority, list, map and photos, and resets the status to
	 * needsAction. Id, parent, sibling, reminder and repeat settings keep constructor defaults, so
	 * the copy has no place in the tree until it is positioned.
	 */
	public CTask cloneForDuplicate()
	{
		CTask t = new CTask();

		Task ntask = new Task();
		ntask.notes = task.notes;
		ntask.title = task.title;
		ntask.status = CTask.CONST_NEEDSACTION;
		ntask.due = task.due;

		t.photos = this.photos;
		t.priority = this.priority;
		t.priLvl = this.priLvl;
		t.status = DAO.STATUS_MODIFIED;
		t.lid = lid;
		t.map = map;
		t.setTask( ntask );

		return t;
	}

	/**
	 * Copies more than cloneForDuplicate: completion status and time, and all reminder and repeat
	 * fields. Id, parent, sibling, masterId, lastRepeat and node are left at their defaults, and
	 * isTemplate is reset to CONST_NOT_TEMPLATE, so a cloned template becomes a plain task.
	 */
	@Override
	public CTask clone()
	{
		CTask t = new CTask();

		Task ntask = new Task();
		ntask.notes = task.notes;
		ntask.title = task.title;
		ntask.status = task.status;
		ntask.due = task.due;
		ntask.completed = task.completed;

		t.reminderTime = this.reminderTime;
		t.reminderHour = this.reminderHour;
		t.reminderMins = this.reminderMins;
		t.reminderOffset = this.reminderOffset;
		t.repeat_flag = this.repeat_flag;
		t.repeat_unit = this.repeat_unit;
		t.photos = this.photos;
		t.priority = this.priority;
		t.priLvl = this.priLvl;
		t.status = DAO.STATUS_MODIFIED;
		t.lid = lid;
		t.map = map;
		t.setTask( ntask );

		return t;
	}

}
