/*
 * Stores and reads task lists, tasks, search suggestions, sync time, photos and map points in a
 * local SQLite database, converting rows to and from the Google Tasks model objects wrapped in
 * CTask and CTaskList. Tasks form a tree: the local parent column holds either the list's _id for
 * a top-level task or another task's _id, and the local sibling column holds the _id of the
 * preceding sibling, so each parent's children form a chain that sort() rebuilds. addTask,
 * updateTask and updateDeletedTaskPosition keep those chains consistent by rewriting the sibling
 * links of neighbouring rows, and they keep photo rows, map rows and AlarmService reminders in
 * step with the task. A _status column marks tasks and lists waiting for the next sync, and
 * getRequiredUpdatedTask and REQUIRED_UPDATED_LIST select on it. All queries run on the single
 * SQLiteDatabase handle passed to the constructor.
 */
package com.obbemex.tasksntodos.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.util.Log;

import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Alarm.AlarmService;
import com.obbemex.tasksntodos.Map.MapItem;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Task.TaskCriterion;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.TaskList.ListCriterion;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import library.GTree;

/**
 * Methods that return a Cursor, query(String) and queryTask, hand it to the caller, who must close
 * it; the list-returning helpers close their cursors before returning.
 */
public class DAO {
	// Indicate the status of task.
	public final static int STATUS_NONE = 0; // nothing to sync
	/**
	 * Any value other than STATUS_NONE in a task's or list's _status column makes that row show up
	 * in the REQUIRED_UPDATES and REQUIRED_UPDATED_LIST queries.
	 */
	public final static int STATUS_MODIFIED = 1; // to be modified
	public final static int STATUS_NEW = 2; // to be created
	public final static int STATUS_DELETE = 3; // to be deleted.
	public final static int STATUS_CLEAR = 4;

	// indicate task completion flag in Local DB.
	public final static int TASK_INCOMPLETE = 0;
	/**
	 * Stored in the completed column; getCTask turns TASK_COMPLETE back into the "completed"
	 * status string and any other value into "needsAction".
	 */
	public final static int TASK_COMPLETE = 1;
	public final static String TASK_INCOMPLETED = "needsAction"; // GTask use it
																	// in
																	// JSON
																	// data.
	public final static String TASK_COMPLETED = "completed"; // GTask uses it in
																// JSON data.

	// Table Names of Local DB.
	public final static String TABLE_TASKS = "TASK";
	/**
	 * Some queries spell TASK, TASKLIST and MAP literally inside SQL strings, so renaming one of
	 * these constants does not change those queries.
	 */
	public final static String TABLE_TASKLISTS = "TASKLIST";
	public final static String TABLE_SUGGESTION = "SUGGESTION";
	public final static String TABLE_SYSTEM_DATA = "SYSTEM_DATA";
	public final static String TABLE_PHOTO = "PHOTO";
	public final static String TABLE_MAP = "MAP";

	// DB version, name
	private final static int DATABASE_VERSION = 5;
	private final static String DATABASE_NAME = "mygoogledb.db";

	// MAP column ids.
	public final static String _MID = "_id";
	/**
	 * A map row reuses the _id of the task it belongs to, so a task has at most one map row, and
	 * addMap updates it rather than inserting a second one.
	 */
	public final static String _LATITUDE = "_latitude";
	public final static String _LONGTITUDE = "_longtitude";
	public final static String _ADDRESS = "_address";

	// Photo column ids.
	public final static String _PID = "_id";
	/**
	 * A photo row is keyed by the owning task's _id plus a file name, so one task can have several
	 * photos and one file can be named by several tasks; getPhotoCount counts these references.
	 */
	public final static String _PFILE = "file_name";

	// Task column ids.
	public final static String _ID = "_id";
	/**
	 * Server identifier of the task; it is null until the server has assigned one, and
	 * removeReference clears it on every row.
	 */
	public final static String _GID = "gid";
	public final static String _ETAG = "etag";
	public final static String _TITLE = "title";
	public final static String _LIST_ID = "list_id";
	/**
	 * Holds the server's position string; addTask and updateTask parse it with Long.valueOf to
	 * order siblings, so a non-numeric value throws NumberFormatException there.
	 */
	public final static String _POSITION = "position";
	public final static String _NOTES = "notes";
	public final static String _COMPLETED = "completed";
	public final static String _DUEDATE = "due_date";
	public final static String _COMPLETED_DATE = "completed_date";
	public final static String _DELETED = "_deleted";
	public final static String _HIDDEN = "_hidden";
	public final static String _STATUSFLAG = "_status";
	public final static String _REPEATUNIT = "repeat_unit";
	public final static String _REPEATFLAG = "repeat_flag";
	/**
	 * Parent of the task: the list's _id for a top-level task, or the parent task's _id for a
	 * subtask.
	 */
	public final static String _LOCAL_PID = "local_parent_id";
	/**
	 * _id of the preceding sibling under the same parent; a NULL value, read back as 0, marks the
	 * first child, and sort() rebuilds the child order by following these links.
	 */
	public final static String _LOCAL_SID = "local_sibling_id";
	public final static String _S_MODTIME = "s_mod_time";
	public final static String _L_MODTIME = "l_mod_time";
	/**
	 * NULL when the task has no reminder: the writers store NULL for 0, and getCTask reads NULL
	 * back as 0, so 0 survives the round trip.
	 */
	public final static String _REMINDER = "reminder_time";
	public final static String _LAST_REPEAT = "_last_repeat";
	public final static String _MASTER_ID = "_master_id";
	/**
	 * A value of 1 marks a template row; nearly all task queries exclude it with a "!= 1"
	 * condition.
	 */
	public final static String _TEMPLATE_FLAG = "_template_flag";
	public final static String _PRIORITY = "priority";
	public final static String _PRIORITY2 = "priority2";
	public final static String _REMINDER_OFFSET = "_reminder_offset";
	public final static String _IS_PHOTO = "is_photo";

	// Task List column ids.
	public final static String _TID = "_id";
	public final static String _TGID = "gid";
	public final static String _TETAG = "etag";
	public final static String _TTITLE = "title";
	/**
	 * getDefaultList returns the gid of a list whose value here is 1.
	 */
	public final static String _TISDEFAULT = "is_default";
	public final static String _TL_MODTIME = "local_modified_time";
	public final static String _TS_MODTIME = "server_modified_time";
	public final static String _TACCOUNT = "account";
	public final static String _TDELETED = "_deleted";
	public final static String _TSTATUS = "_status";
	public final static String _TSORTYTPE = "sort_type";
	/**
	 * Display order of lists; getLatestOrder returns the current maximum plus 1 for a new list,
	 * and getAllList sorts by this column.
	 */
	public final static String _TORDER = "_order";
	public final static String _TCOLOR = "_color";

	// SUGGESTION column ids.
	public final static String SID = "id";
	/**
	 * Holds one previously entered title per row; isExists checks it by exact match.
	 */
	public final static String STITLE_HISTORY = "title_history";

	
	/**
	 * Values of the _deleted and _hidden columns; getCTask turns them back into the Boolean
	 * deleted and hidden fields of Task.
	 */
	public final static int TASK_DELETED = 1;
	public final static int TASK_NOTDELETED = 0;

	public final static int TASK_HIDDEN = 1;
	public final static int TASK_NOTHIDDEN = 0;

	/**
	 * getCTask turns _PRIORITY into a boolean by comparing it with TASK_PRIORITY, while _PRIORITY2
	 * holds a separate level that is stored and read unchanged.
	 */
	public final static int TASK_PRIORITY= 1;
	public final static int TASK_NOPRIORITY = 0;
	// Columns for TASK table.
	public final static String[] TASK_PROJECTION_MAP = new String[] { _ID,
																	  _GID,
																	  _ETAG,
																	  _TITLE,
																	  _LOCAL_PID,
																	  _LOCAL_SID,
																	  _POSITION,
																	  _NOTES,
																	  _COMPLETED,
																	  _DUEDATE,
																	  _COMPLETED_DATE,
																	  _DELETED,
																	  _HIDDEN,
																	  _STATUSFLAG,
																	  _REPEATUNIT,
																	  _REPEATFLAG,
																	  _REMINDER,
																	  _LIST_ID,
																	  _S_MODTIME,
																	  _L_MODTIME,
																	  _LAST_REPEAT,
																	  _MASTER_ID,
																	  _TEMPLATE_FLAG,
																	  _PRIORITY, 
																	  _REMINDER_OFFSET,
																	  _PRIORITY2 };

	// Columns for TASKLIST table.
	public final static String[] TASKLIST_PROJECTION_MAP = new String[] {
			_TID, _TGID, _TETAG, _TTITLE, _TISDEFAULT, _TL_MODTIME,
			_TS_MODTIME, _TACCOUNT, _TDELETED, _TSTATUS, _TORDER, _TCOLOR,
			_TSORTYTPE };

	// Columns for SUGGESTION table.
	public final static String[] SUGGESTION_PROJECTION_MAP = new String[] {
			SID, STITLE_HISTORY };

	// Columns for PHOTO table.
	public final static String[] PHOTOS_PROJECTION_MAP = new String[] { _PID,
																		_PFILE };

	// Columns for MAP table.
	public final static String[] MAP_PROJECTION_MAP = new String[] { _MID,
																	 _LATITUDE,
																	 _LONGTITUDE,
																	 _ADDRESS };

	/**
	 * Shared handle used by every query in this class; the class never opens or closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Used only to pass to AlarmService when reminders are set or cancelled.
	 */
	private Context context;

	/**
	 * Chooses whether deleteTask matches rows on the local _id or on the server gid.
	 */
	public enum DELETE {
		BYID, BYGID
	}

	/**
	 * Each value selects a fixed WHERE clause in queryTask; the id argument fills in a list, task
	 * or master id wherever the clause needs one.
	 */
	public enum QUERY {
		// Pre-Defined Task Queries.
		ALLTASKS, COMPLETED, INCOMPLETED,

		REQUIRED_UPDATES,

		TASK_BY_LIST_ID, TASK_BY_TASK_ID, TASK_BY_TASK_GID,TASK_BY_TASK_MID,

		COUNT_BY_LIST_ID, COMPLETED_BY_LIST_ID,

		ALARM_SET, ALARM_SET_BY_MID, ALARM_SET_BY_MID_ALL,

		TEMPLATE_TASK,

		TASK_BY_ORDER,

		COMPLETEDTASK_BY_LIST_ID, INCOMPLETEDTASK_BY_TASK_ID
	}

	/**
	 * ALL_LIST returns every list row, including rows flagged deleted; REQUIRED_UPDATED_LIST
	 * returns rows whose status is not STATUS_NONE.
	 */
	public enum QUERY_LIST {
		ALL_LIST, REQUIRED_UPDATED_LIST
	}
	
	/**
	 * Limits delete() to these three tables.
	 */
	public enum TABLES
	{
		TASKLIST,TASK, PHOTOS
	}

	// Main : Constructor
	public DAO(Context context, SQLiteDatabase db) {
		this.context = context;
		this.db = db;

	}
	
	public SQLiteDatabase getDb()
	{
		return db;
	}

	// Main : add(), delete()
	public int getLatestOrder() {

		// MAX over an empty table still returns one row holding NULL, which getInt reads as 0, so
		// the first list gets order 1; when the current maximum is 4, the result is 5.
		Cursor c = db.rawQuery("select max(_order) from " + TABLE_TASKLISTS,
				null);

		int id;
		if (c.getCount() == 0) {
			id = 1;
		} else {

			c.moveToFirst();
			id = c.getInt(0);
			++id;

			c.close();
		}

		return id;
	}

	// Inserts a new task list at the end of the current order.
	public long addTasklist(CTaskList cTaskList) {
		// The server id, etag and title come from the wrapped TaskList; color and the deleted flag
		// start at 0, and this method does not set account, timestamps or sort type.
		TaskList t = cTaskList.getTaskList();

		int status = cTaskList.status;

		int is_default = cTaskList.isDefault;

		ContentValues cv = new ContentValues();
		cv.put(_TGID, t.id);
		cv.put(_TETAG, t.etag);
		cv.put(_TTITLE, t.title);
		cv.put(_TSTATUS, status);
		// Computed before the insert so the new list sorts after every existing one.
		cv.put(_TORDER, getLatestOrder());

		int color = 0;
		cv.put(_TCOLOR, color);
		cv.put(_TDELETED, 0);
		cv.put(_TISDEFAULT, is_default);

		return db.insert(TABLE_TASKLISTS, null, cv);

	}

	/**
	 * Inserts or updates the single map row of task mid; it returns the number of updated rows
	 * when the row existed, or the new rowid (-1 on failure) when it inserted one.
	 */
	public long addMap(long mid, int lat, int lon, String address) {
		ContentValues cv = new ContentValues();
		cv.put(_MID, mid);
		cv.put(_LATITUDE, lat);
		cv.put(_LONGTITUDE, lon);
		cv.put(_ADDRESS, address);

		if (isMapExistsIn(mid)) {
			return db.update(TABLE_MAP, cv, "_id=" + mid, null);
		} else {
			return db.insert(TABLE_MAP, null, cv);
		}

	}
	
	/**
	 * Returns true when a map row for the task was removed.
	 */
	public boolean deleteMapWithId(long mid)
	{
		return db.delete(TABLE_MAP, "_id=" + mid, null)>0;
	}

	/**
	 * The id is concatenated into the SQL; a single matching row is enough to return true.
	 */
	private boolean isMapExistsIn(long mid) {

		String sqlStr = "select _id from MAP where _id=" + mid;

		Cursor c = db.rawQuery(sqlStr, null);

		if (c.getCount() > 0) {
			c.close();
			return true;
		}
		c.close();
		return false;
	}

	/**
	 * Inserts without checking for duplicates; addTask and updateTask call isPhotoExist before
	 * calling this.
	 */
	public long addPhotos(long id, String file) {
		ContentValues cv = new ContentValues();
		cv.put(_PID, id);
		cv.put(_PFILE, file);

		return db.insert(TABLE_PHOTO, null, cv);

	}

	/**
	 * Removes only the list row; tasks whose list_id points to it are not touched here.
	 */
	public void deleteTasklist(int id) {
		db.delete(TABLE_TASKLISTS, "_id=" + id, null);
	}

	public void deleteTasklist(String GID) {
		db.delete(TABLE_TASKLISTS, "gid=?", new String[] { GID });
	}

	/**
	 * Empties the list, task, suggestion, system-data and photo tables; map rows and image files
	 * on external storage are not touched.
	 */
	public void deleteAll() {
		db.delete(TABLE_TASKLISTS, null, null);
		db.delete(TABLE_TASKS, null, null);
		db.delete(TABLE_SUGGESTION, null, null);
		db.delete(TABLE_SYSTEM_DATA, null, null);
		db.delete(TABLE_PHOTO, null, null);
	}

	/**
	 * Detaches local data from the server: every task loses its gid, server modification time and
	 * position, every list loses its gid, and all rows are marked STATUS_MODIFIED so they count as
	 * pending at the next sync.
	 */
	public void removeReference() {
		ContentValues cv = new ContentValues();

		// Clear Task's GID.
		cv.putNull(_GID);
		cv.putNull(_S_MODTIME);
		cv.putNull(_POSITION);
		cv.put(_STATUSFLAG, STATUS_MODIFIED);
		db.update(TABLE_TASKS, cv, null, null);

		// Clear TaskList's GID.
		cv.clear();
		cv.putNull(_TGID);
		cv.put(_TSTATUS, STATUS_MODIFIED);
		db.update(TABLE_TASKLISTS, cv, null, null);

		// With the system row gone, getLastSync() returns null afterwards.
		deleteLastSync();
	}

	public void resetKeywords() {
		db.delete(TABLE_SUGGESTION, null, null);
	}

	/**
	 * Overwrites every stored column of the list row whose _id is cTaskList.id, including order
	 * and both timestamps, so the caller must pass a fully populated CTaskList.
	 */
	public void updateTasklist(CTaskList cTaskList) {
		TaskList t = cTaskList.getTaskList();

		int status = cTaskList.status;
		int color = cTaskList.getColor();
		int sort_type = cTaskList.getSortType();

		int deleted = cTaskList.getIsDeleted();
		int is_default = cTaskList.getIsDefault();

		String account = cTaskList.getAccount();

		ContentValues cv = new ContentValues();
		cv.put(_TGID, t.id);
		cv.put(_TETAG, t.etag);
		cv.put(_TTITLE, t.title);
		cv.put(_TSTATUS, status);
		cv.put(_TDELETED, deleted);
		cv.put(_TCOLOR, color);
		cv.put(_TSORTYTPE, sort_type);
		cv.put(_TACCOUNT, account);
		cv.put(_TL_MODTIME, cTaskList.lastUpdate);
		cv.put(_TS_MODTIME, cTaskList.sModTime);
		cv.put(_TISDEFAULT, is_default);
		cv.put(_TORDER, cTaskList.order);

		db.update(TABLE_TASKLISTS, cv, _TID + "=" + cTaskList.id, null);
	}

	/**
	 * Inserts a task like addTask, but keeps cTask.parent and cTask.sibling exactly as given; it
	 * does not resolve the server parent and does not relink any other row's sibling.
	 */
	public Long addTaskForDuplicate(CTask cTask) {
		Task t = cTask.getTask();

		ContentValues cv = new ContentValues();

		// t.status must not be null, since equalsIgnoreCase is called on it; any value other than
		// "completed" (case ignored) is stored as incomplete.
		int completed = (t.status.equalsIgnoreCase(TASK_COMPLETED)) ? TASK_COMPLETE
				: TASK_INCOMPLETE;
		int r_unit = cTask.getRepeat_unit();
		int r_flag = cTask.getRepeat_flag();
		int list_id = cTask.lid;
		// A null Boolean from the server model counts as not deleted; hidden below is handled the
		// same way.
		int deleted = (t.deleted != null) ? (t.deleted) ? TASK_DELETED
				: TASK_NOTDELETED : TASK_NOTDELETED;
		int hidden = (t.hidden != null) ? (t.hidden) ? TASK_HIDDEN
				: TASK_NOTHIDDEN : TASK_NOTHIDDEN;

		String local_update = cTask.getLastUpdated();

		cv.put(_GID, t.id);
		cv.put(_ETAG, t.etag);
		cv.put(_TITLE, t.title);
		cv.put(_POSITION, t.position);
		cv.put(_NOTES, t.notes);
		cv.put(_COMPLETED, completed);
		cv.put(_DUEDATE, t.due);
		cv.put(_COMPLETED_DATE, t.completed);
		cv.put(_DELETED, deleted);
		cv.put(_HIDDEN, hidden);
		cv.put(_STATUSFLAG, cTask.status);
		cv.put(_REPEATUNIT, r_unit);
		cv.put(_REPEATFLAG, r_flag);
		cv.put(_LIST_ID, list_id);
		cv.put(_S_MODTIME, t.updated);
		cv.put(_L_MODTIME, local_update);
		cv.put(_LAST_REPEAT, cTask.lastRepeat);
		cv.put(_TEMPLATE_FLAG, cTask.isTemplate);
		cv.put(_LOCAL_PID, cTask.parent);
		cv.put(_LOCAL_SID, cTask.sibling);

		// 0 means no reminder and is stored as NULL; master id and reminder offset below follow
		// the same rule.
		if (cTask.reminderTime == 0) {
			cv.putNull(_REMINDER);
		} else {
			cv.put(_REMINDER, cTask.reminderTime);
		}

		if (cTask.masterId == 0) {
			cv.putNull(_MASTER_ID);
		} else {
			cv.put(_MASTER_ID, cTask.masterId);
		}
		cv.put(_PRIORITY2, cTask.priLvl);
		cv.put(_PRIORITY, cTask.priority);
		
		if (cTask.reminderOffset == 0) {
			cv.putNull(_REMINDER_OFFSET);
		} else {
			cv.put(_REMINDER_OFFSET, cTask.reminderOffset);
		}

		// insert returns -1 on failure, and that value is still copied into cTask.id and then used
		// for the photo and map rows.
		long insertedId = db.insert(TABLE_TASKS, null, cv);
		cTask.id = insertedId;

		// Check and Add Photo for this Task.
		if (cTask.photos.size() > 0) {
			for (String s : cTask.photos) {
				if (!isPhotoExist(cTask.id, s)) {
					addPhotos(cTask.id, s);
				}
			}
		}

		// Check and Add Map for this Task.
		if (cTask.map != null) {
			addMap(cTask.id, cTask.map.getLatitude(),
					cTask.map.getLongtitude(), cTask.map.getAddress());
		}

		// Set an Alarm. It wasn't template and has reminder time.
		if (cTask.isTemplate == 0 && cTask.reminderTime > 0) {
			AlarmService.setAlarm(context, cTask);
		}

		return insertedId;
	}

	
	/**
	 * Besides inserting the row, places the task in its parent's sibling chain according to its
	 * server position, and rewrites the sibling link of the task that must now follow it.
	 */
	public Long addTask(CTask cTask) {
		Task t = cTask.getTask();

		ContentValues cv = new ContentValues();

		int completed = (t.status.equalsIgnoreCase(TASK_COMPLETED)) ? TASK_COMPLETE
				: TASK_INCOMPLETE;
		int r_unit = cTask.getRepeat_unit();
		int r_flag = cTask.getRepeat_flag();
		int list_id = cTask.lid;
		int deleted = (t.deleted != null) ? (t.deleted) ? TASK_DELETED
				: TASK_NOTDELETED : TASK_NOTDELETED;
		int hidden = (t.hidden != null) ? (t.hidden) ? TASK_HIDDEN
				: TASK_NOTHIDDEN : TASK_NOTHIDDEN;

		String local_update = cTask.getLastUpdated();

		cv.put(_GID, t.id);
		cv.put(_ETAG, t.etag);
		cv.put(_TITLE, t.title);
		cv.put(_POSITION, t.position);
		cv.put(_NOTES, t.notes);
		cv.put(_COMPLETED, completed);
		cv.put(_DUEDATE, t.due);
		cv.put(_COMPLETED_DATE, t.completed);
		cv.put(_DELETED, deleted);
		cv.put(_HIDDEN, hidden);
		cv.put(_STATUSFLAG, cTask.status);
		cv.put(_REPEATUNIT, r_unit);
		cv.put(_REPEATFLAG, r_flag);
		cv.put(_LIST_ID, list_id);
		cv.put(_S_MODTIME, t.updated);
		cv.put(_L_MODTIME, local_update);
		cv.put(_LAST_REPEAT, cTask.lastRepeat);
		cv.put(_TEMPLATE_FLAG, cTask.isTemplate);

		// Resolve the local parent id.
		int pid = cTask.lid;
		// The server parent gid is turned into a local _id only when the task itself has a gid; if
		// the parent is not stored locally, the list id is used instead and the task becomes
		// top-level. When t.parent is set but t.id is null, no parent is written at all.
		if (t.parent != null) {
			if (t.id != null) {
				int id = getIDFromGID(t.parent);
				if (id != -1) {
					cv.put(_LOCAL_PID, id);
					pid = id;
				} else {
					cv.put(_LOCAL_PID, cTask.lid);
				}
			}
		} else {
			cv.put(_LOCAL_PID, cTask.lid);
		}
		// Counts the non-deleted children already under the resolved parent; with none, the new
		// task is an only child and needs no sibling.
		int count = getChildCounts(pid);

		// Sorting By Position.
		if (count == 0) {
			cv.putNull(_LOCAL_SID);
		} else {
			// The _id the insert below is expected to receive; the following sibling is pointed at
			// the new row before that row exists.
			long nextId = getNextAutoIncrement(TABLE_TASKS);
			if (t.position != null) {
				Cursor c = db.query(TABLE_TASKS, new String[] { _ID, _POSITION },
						_LOCAL_PID + "=" + pid, null, null, null, _POSITION);

				// The walk starts at the highest position, so the first row with a smaller
				// position is the immediate predecessor. Example: children at positions 100 (id 7)
				// and 200 (id 8) and a new position of 150: 200 is passed over, 100 matches, and
				// the new task's sibling becomes 7.
				c.moveToLast();

				boolean isFound = false;

				long curValue = Long.valueOf(t.position);
				
				
				while (!c.isBeforeFirst()) {
					long gPos = c.getLong(c.getColumnIndex(_POSITION));
					long id = c.getLong(c.getColumnIndex(_ID));

					if (curValue > gPos) {
						cv.put(_LOCAL_SID, id);
						isFound = true;
						break;
					}
					c.moveToPrevious();
				}

				// After a match, the cursor sits on the predecessor; with no match, it is before
				// the first row, at -1. In both cases the row at pos + 1 is the task that must now
				// follow the new one (id 8 in the example), and it gets nextId as its sibling.
				int pos = c.getPosition();

				if (pos + 1 < count) {
					if (c.moveToPosition(pos + 1)) {
						long idf = c.getLong(c.getColumnIndex(_ID));

						ContentValues cvUpd = new ContentValues();
						cvUpd.put(_LOCAL_SID, nextId);
						db.update(TABLE_TASKS, cvUpd, _ID + "=" + idf, null);
					}
				}

				// No sibling has a smaller position, so the new task goes first with a NULL
				// sibling, and the former first child is linked to it.
				if (!isFound) {
					cv.putNull(_LOCAL_SID);
					c.moveToFirst();
					
					long idf = c.getLong(c.getColumnIndex(_ID));
					ContentValues cvUpd = new ContentValues();
					cvUpd.put(_LOCAL_SID, nextId);
					db.update(TABLE_TASKS, cvUpd, _ID + "=" + idf, null);

				}

				c.close();
			} else {
				// Without a position, finds the current head of the list's top-level chain (NULL
				// sibling, parent equal to the list id) and points it at the new row, marking it
				// modified so the change is synced; this branch does not set the new row's
				// sibling.
				Cursor c = db.query(TABLE_TASKS,
									new String[] { _ID,_POSITION },
									_LOCAL_SID + " is null and " + _LOCAL_PID
											+ "=" + list_id + " and " + _LIST_ID
											+ "=" + list_id, null, null, null,
									null);
				c.moveToFirst();

				if (c.getCount() > 0) {
					long id = c.getLong(c.getColumnIndex(_ID));

					ContentValues cvUpd = new ContentValues();
					cvUpd.put(_LOCAL_SID, nextId);
					cvUpd.put(_STATUSFLAG, STATUS_MODIFIED);
					cvUpd.put(_S_MODTIME, DateUtil.RFC3339Now());
					db.update(TABLE_TASKS, cvUpd, _ID + "=" + id, null);
				}

				c.close();
			}

		}

		if (cTask.reminderTime == 0) {
			cv.putNull(_REMINDER);
		} else {
			cv.put(_REMINDER, cTask.reminderTime);
		}

		if (cTask.masterId == 0) {
			cv.putNull(_MASTER_ID);
		} else {
			cv.put(_MASTER_ID, cTask.masterId);
		}
		cv.put(_PRIORITY2, cTask.priLvl);
		cv.put(_PRIORITY, cTask.priority);
		
		if (cTask.reminderOffset == 0) {
			cv.putNull(_REMINDER_OFFSET);
		} else {
			cv.put(_REMINDER_OFFSET, cTask.reminderOffset);
		}

		long insertedId = db.insert(TABLE_TASKS, null, cv);
		cTask.id = insertedId;

		// Adds the photo for current Task.
		// Checks for wheather this photo was added.
		if (cTask.photos.size() > 0) {
			for (String s : cTask.photos) {
				if (!isPhotoExist(cTask.id, s)) {
					addPhotos(cTask.id, s);
				}
			}

		}

		// Adds the map for current Task.
		if (cTask.map != null) {
			addMap(cTask.id, cTask.map.getLatitude(),
					cTask.map.getLongtitude(), cTask.map.getAddress());
		}

		// Start the alarm for current Task.
		if (cTask.isTemplate == 0 && cTask.reminderTime > 0) {
			AlarmService.setAlarm(context, cTask);
		}

		return insertedId;
	}

	/**
	 * Matches on both task id and file name; the file name is bound as an argument, while the id
	 * is concatenated into the SQL.
	 */
	public boolean isPhotoExist(long id, String file) {
		Cursor c = db.query(TABLE_PHOTO, PHOTOS_PROJECTION_MAP, _PID + "="
				+ id + " AND " + _PFILE + "=?", new String[] { file }, null, null,
				null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				c.close();
				return true;
			}
		}
		c.close();
		return false;
	}

	/**
	 * True when at least one photo row belongs to the task.
	 */
	public boolean hasPhotoForId(long id) {
		Cursor c = db.query(TABLE_PHOTO, PHOTOS_PROJECTION_MAP, _PID + "=" + id, null,
				null, null, null);
		
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				c.close();
				return true;
			}
		}
		
		c.close();

		return false;
	}

	
	// Retrieve photo files by a given Task Id.
	public List<String> getPhotoForId(long id) {
		// Returns an empty list, not null, when the task has no photos.
		List<String> listPhotos = new ArrayList<String>();
		
		Cursor c = db
				.query(TABLE_PHOTO, PHOTOS_PROJECTION_MAP, _PID + "=" + id,
						null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) { // Retrieve all photos belonging to the Task Id.
				String fileName = c.getString(c
						.getColumnIndex(_PFILE));
				listPhotos.add(fileName);
				c.moveToNext();
			}
		}
		c.close();

		return listPhotos;
	}

	// Retrieve map by a given id.
	
	public MapItem getMapForId(long id) {
		// Returns null when the task has no map row; latitude and longitude are stored and read as
		// ints.
		MapItem map = null;
		
		Cursor c = db.query(TABLE_MAP, MAP_PROJECTION_MAP, _MID + "=" + id,
				null, null, null, null);

		if (c != null && c.getCount() > 0) {

			c.moveToFirst();

			int lat = c.getInt(c.getColumnIndex(_LATITUDE));
			int lon = c.getInt(c.getColumnIndex(_LONGTITUDE));
			String address = c.getString(c.getColumnIndex(_ADDRESS));

			map = new MapItem(lat, lon, address);
		}

		c.close();
		return map;
	}

	// Main : update(), Delete()
	
	public void updateTable(String table, ContentValues cv, String where)
	{
		// The where clause is used verbatim with no bound arguments, so any values in it must
		// already be SQL literals.
		db.update(table, cv, where, null);
	}
	
	public int delete(TABLES table, String where, String[] args)
	{
		// Returns the number of rows removed, or 0 for a table value that no case matches.
		int result = 0;
		switch(table)
		{
		case TASKLIST: result = db.delete(TABLE_TASKLISTS, where, args); break;
		case TASK: result = db.delete(TABLE_TASKS, where, args); break;
		case PHOTOS: result = db.delete(TABLE_PHOTO, where, args); break;
		}
		
		return result;
	}
	
	public void deleteTask(DELETE deleteType, int id, String gid) {
		// Removes only the task row; updateDeletedTaskPosition relinks the neighbours and is a
		// separate call, and its gid variant reads the row, so that row must still exist.
		switch (deleteType) {
		case BYID:
			db.delete(TABLE_TASKS, _ID + "=" + id, null); break;
		case BYGID:
			db.delete(TABLE_TASKS, _GID + "=?", new String[] { gid }); break;
		}
	}

	public void updateDeletedTaskPositionByGid(String gid)
	{
		// Does nothing when no task has that gid.
		CTask t = getTaskByGid(gid);
		if(t!=null)
		{
			 updateDeletedTaskPosition(t);
		}
	}
	
	/**
	 * Splices a removed task out of the tree: its children move up to its parent and take its
	 * place in the sibling chain, and the task that followed it is relinked to the last child, or,
	 * when there are no children, to the removed task's own predecessor. Example: task 10 with
	 * sibling 9, children 11 and 12, and follower 13: 11 gets 10's parent and sibling 9, 12 only
	 * changes parent, and 13 gets sibling 12.
	 */
	public void updateDeletedTaskPosition(CTask cTask) {
		long curId = cTask.id;
		long list_id = cTask.lid;

		if (getChildCounts(curId) > 0) {
			String[] projection_task = new String[] { _ID };

			// Sort and get all Child Lists.
			List<CTask> ctasks = getTaskByPid(curId);
			// Orders the children by their sibling links, so index 0 is the first child and size -
			// 1 the last.
			sort(curId, ctasks);

			int size = ctasks.size();

			for (int i = 0; i < size; i++) {
				CTask t = ctasks.get(i);

				// A single child is both first and last: it takes over the parent and predecessor,
				// and the follower is linked to it.
				if (i == 0 && size == 1) {
					updatePosition(t.id, cTask.parent, cTask.sibling);

					Cursor c = db.query(TABLE_TASKS,
										projection_task,
										_LOCAL_SID
												+ " = "
												+ curId
												+ " AND "
												+ _LIST_ID
												+ "="
												+ list_id, null,null, null, null);
					c.moveToFirst();
					if (!c.isAfterLast()) {
						long cid = c.getLong(c.getColumnIndex(_ID));
						updateSiblingPosition(cid, t.id);
					}
					c.close();
				} else if (i == 0) {
					updatePosition(t.id, cTask.parent, cTask.sibling);
				} else if (i == size - 1) {
					updateParentPosition(t.id, cTask.parent);

					Cursor c = db.query(TABLE_TASKS,
										projection_task,
										_LOCAL_SID
												+ " = "
												+ curId
												+ " AND "
												+ _LIST_ID
												+ "="
												+ list_id, null,null, null, null);

					c.moveToFirst();

					if (!c.isAfterLast()) {
						long cid = c.getLong(c.getColumnIndex(_ID));
						updateSiblingPosition(cid, t.id);
					}
					c.close();
				} else {
					// Middle children keep their sibling links and only change parent.
					updateParentPosition(t.id, cTask.parent);
				}
			}
		} else {
			// With no children, the follower simply takes over the removed task's predecessor,
			// which is NULL when the removed task was first.
			String[] projection_task = new String[] { _ID };
			Cursor c = db.query(TABLE_TASKS, projection_task, _LOCAL_SID
					+ " = " + curId + " AND " + _LIST_ID + "=" + list_id, null,
					null, null, null);

			c.moveToFirst();
			if (c.getCount() > 0) {
				long pid = c.getLong(c.getColumnIndex(_ID));
				updateSiblingPosition(pid, cTask.sibling);
			}
			c.close();
		}
	}

	/**
	 * Like the two setters below, also marks the row modified and stamps _S_MODTIME with the
	 * current time, so the move is picked up at sync.
	 */
	public void updateParentPosition(long id, long parent) {
		ContentValues cv = new ContentValues();
		cv.put(_LOCAL_PID, parent);
		cv.put(_STATUSFLAG, STATUS_MODIFIED);
		cv.put(_S_MODTIME, DateUtil.RFC3339Now());
		db.update(TABLE_TASKS, cv, _ID + " =" + id, null);
	}

	/**
	 * A sibling of 0 is stored as NULL, which makes the row the first under its parent.
	 */
	public void updateSiblingPosition(long id, long sibling) {
		ContentValues cv = new ContentValues();
		if (sibling == 0) {
			cv.putNull(_LOCAL_SID);
		} else {
			cv.put(_LOCAL_SID, sibling);
		}
		cv.put(_STATUSFLAG, STATUS_MODIFIED);
		cv.put(_S_MODTIME, DateUtil.RFC3339Now());
		db.update(TABLE_TASKS, cv, _ID + " =" + id, null);
	}

	/**
	 * Sets parent and predecessor in one update; a sibling of 0 again means first.
	 */
	public void updatePosition(long id, long parent, long sibling) {
		ContentValues cv = new ContentValues();
		cv.put(_LOCAL_PID, parent);

		if (sibling == 0) {
			cv.putNull(_LOCAL_SID);
		} else {
			cv.put(_LOCAL_SID, sibling);
		}

		cv.put(_STATUSFLAG, STATUS_MODIFIED);
		cv.put(_S_MODTIME, DateUtil.RFC3339Now());
		db.update(TABLE_TASKS, cv, _ID + " =" + id, null);
	}

	// Updating the Task by a specified Task.
	public void updateTask(CTask cTask) {
		// Does nothing when no row has cTask.id. Otherwise it rewrites the row from cTask, relinks
		// sibling chains when the task is deleted or moved, brings photos and the map in line, and
		// adjusts the alarm by comparing against the stored copy.
		Task t = cTask.getTask();

		ContentValues cv = new ContentValues();

		int completed = (t.status.equalsIgnoreCase(TASK_COMPLETED)) ? TASK_COMPLETE
				: TASK_INCOMPLETE;
		int r_unit = cTask.getRepeat_unit();
		int r_flag = cTask.getRepeat_flag();
		int status = cTask.status;

		int list_id = cTask.lid;

		String local_update = cTask.getLastUpdated();
		long id = cTask.id;

		// The stored version is read before any change; it drives the gid check and the alarm
		// decisions below.
		CTask prevTask = getCTaskByLocalId((int) id);

		if (prevTask != null) {
			int deleted = (t.deleted != null) ? (t.deleted) ? TASK_DELETED
					: TASK_NOTDELETED : TASK_NOTDELETED;
			int hidden = (t.hidden != null) ? (t.hidden) ? TASK_HIDDEN
					: TASK_NOTHIDDEN : TASK_NOTHIDDEN;

			// A gid is written only when the stored row had none, so a server id that has already
			// been stored is kept.
			if (prevTask.getTask().id == null) {
				cv.put(_GID, t.id);
			}

			cv.put(_ETAG, t.etag);
			cv.put(_TITLE, t.title);
			
			
			
			// updateDeletedTaskPosition works from cTask.parent and cTask.sibling, so cTask must
			// still carry the task's old links when it is called.
			if (deleted == TASK_DELETED) {
				// Update the position whenever the parent was deleted.
				// In case: parents or parent's sibling. add new relationships.
				cv.putNull(_LOCAL_PID);
				cv.putNull(_LOCAL_SID);
				updateDeletedTaskPosition(cTask);
			}

			// A non-null position means the task may have moved; its parent is resolved from the
			// server gid in the same way as in addTask.
			if (t.position != null) {
				int pid = cTask.lid;

				if (t.parent != null) {
					if (t.id != null) {
						int id2 = getIDFromGID(t.parent);
						if (id2 != -1) {
							cv.put(_LOCAL_PID, id2);
							pid = id2;
						} else {
							cv.put(_LOCAL_PID, cTask.lid);
						}
					}
				} else {
					cv.put(_LOCAL_PID, cTask.lid);
				}

				cv.put(_POSITION, t.position);

				int count = getChildCounts(pid);

				// No non-deleted children are counted under the target parent, so the task becomes
				// an only child, and the row that followed it in its old chain (sibling equal to
				// this id) is relinked to the task's old predecessor.
				if (count == 0) {
					cv.putNull(_LOCAL_SID);

					Cursor cPrev = db.query(
											TABLE_TASKS, new String[] { _ID,_POSITION },
											_LOCAL_SID + "=" + cTask.id,
											null,null, null, _POSITION);
					cPrev.moveToFirst();
					if (cPrev.getCount() > 0) {
						long cPrevId = cPrev.getLong(cPrev.getColumnIndex(_ID));
						ContentValues cvPrevVal = new ContentValues();

						if (cTask.sibling == 0) {
							cvPrevVal.putNull(
										 _LOCAL_SID);
						} else {
							cvPrevVal.put(_LOCAL_SID, cTask.sibling);
						}
						db.update(TABLE_TASKS, cvPrevVal, _ID + "=" + cPrevId,null);
					}
					cPrev.close();
				} else {

					// Siblings under the target parent, this task excluded, ordered by position;
					// they are searched from the end for the nearest smaller position, as in
					// addTask.
					Cursor c = db.query(TABLE_TASKS, new String[] { _ID,_POSITION },
										_LOCAL_PID
												+ "="
												+ pid
												+ " and "
												+ _ID
												+ " != "
												+ cTask.id,
										null,null, null, _POSITION);

					
					c.moveToLast();

					boolean isFound = false;

					long curValue = Long.valueOf(t.position);

					// Unlike in addTask, the row id is already known, so the new follower is
					// pointed at cTask.id directly.
					long nextId = cTask.id;

					while (!c.isBeforeFirst()) {
						long gPos = c.getLong(c.getColumnIndex(_POSITION));
						long id2 = c.getLong(c.getColumnIndex(_ID));

						if (curValue > gPos) {
							cv.put(_LOCAL_SID, id2);
							isFound = true;
							break;
						}
						c.moveToPrevious();
					}

					// Before the task joins its new place, it is unlinked from its old chain: its
					// old follower takes over cTask.sibling.
					Cursor cPrev = db.query(
											TABLE_TASKS, new String[] { _ID,_POSITION },
											_LOCAL_SID + "=" + cTask.id,
											null,null, null, _POSITION);
					cPrev.moveToFirst();
					if (cPrev.getCount() > 0) {
						long cPrevId = cPrev.getLong(cPrev.getColumnIndex(_ID));
						ContentValues cvPrevVal = new ContentValues();

						if (cTask.sibling == 0) {
							cvPrevVal.putNull(
										 _LOCAL_SID);
						} else {
							cvPrevVal.put(_LOCAL_SID, cTask.sibling);
						}
						db.update(TABLE_TASKS, cvPrevVal, _ID + "=" + cPrevId,null);
					}
					cPrev.close();

					// As in addTask, the row after the match, or the first row when nothing
					// matched, now follows this task.
					int pos = c.getPosition();
					
					if (pos + 1 < count) {
						if (c.moveToPosition(pos + 1)) {
							long id2 = c.getLong(c.getColumnIndex(_ID));

							ContentValues cvUpd = new ContentValues();
							cvUpd.put(_LOCAL_SID, nextId);
							db.update(TABLE_TASKS, cvUpd, _ID+ "=" + id2, null);
						}
					}

					// No sibling has a smaller position, so this task becomes first and the
					// previous first sibling points to it.
					if (!isFound && c.getCount() > 0) {
						cv.putNull(_LOCAL_SID);
						c.moveToFirst();

						long id2 = c.getLong(c.getColumnIndex(_ID));
						ContentValues cvUpd = new ContentValues();
						cvUpd.put(_LOCAL_SID, nextId);

						db.update(TABLE_TASKS, cvUpd, _ID + "=" + id2, null);

					}

					c.close();
				}

			}

			cv.put(_NOTES, t.notes);
			cv.put(_COMPLETED, completed);
			cv.put(_DUEDATE, t.due);
			cv.put(_COMPLETED_DATE, t.completed);
			cv.put(_DELETED, deleted);
			cv.put(_HIDDEN, hidden);
			cv.put(_STATUSFLAG, status);
			cv.put(_REPEATUNIT, r_unit);
			cv.put(_REPEATFLAG, r_flag);

			if (cTask.reminderTime == 0) {
				cv.putNull(_REMINDER);
			} else {
				cv.put(_REMINDER, cTask.reminderTime);
			}

			cv.put(_LIST_ID, list_id);
			cv.put(_S_MODTIME, t.updated);
			cv.put(_L_MODTIME, local_update);
			cv.put(_LAST_REPEAT, cTask.lastRepeat);
			cv.put(_TEMPLATE_FLAG, cTask.isTemplate);

			if (cTask.masterId == 0) {
				cv.putNull(_MASTER_ID);
			} else {
				cv.put(_MASTER_ID, cTask.masterId);
			}
			
			cv.put(_PRIORITY, cTask.priority);
			cv.put(_PRIORITY2, cTask.priLvl);
			
			if (cTask.reminderOffset == 0) {
				cv.putNull(_REMINDER_OFFSET);
			} else {
				cv.put(_REMINDER_OFFSET, cTask.reminderOffset);
			}

			db.update(TABLE_TASKS, cv, _ID + "=" + id, null);

			// Removing the Photo from database and SD-Card if this task was
			// deleted.
			if (deleted == TASK_DELETED) {
				// Each photo row of the deleted task is removed; the image and its thumbnail on
				// external storage are removed only when no other photo row still names the same
				// file.
				for (String s : cTask.photos) {
					db.delete(TABLE_PHOTO, _ID + "=" + cTask.id + " AND "
							+ _PFILE + "=?", new String[] { s });

					if (getPhotoCount(s) == 0) {

						File f = new File(
								Environment.getExternalStorageDirectory()
										+ "/TNT/IMAGES/" + s);
						File fThumb = new File(
								Environment.getExternalStorageDirectory()
										+ "/TNT/THUMBNAILS/" + s);
						if (f != null && f.exists()) {
							f.delete();
						}

						if (fThumb.exists()) {
							fThumb.delete();
						}
					}
				}

				// The map row shares the task's id and is removed with it.
				deleteMapWithId(id);
			} else {
				// Adds Photo for this task into Database.
				if (cTask.photos.size() > 0) {
					for (String s : cTask.photos) {
						if (!isPhotoExist(cTask.id, s)) {
							addPhotos(cTask.id, s);
						}
					}
				}

				// Adds Map for this task into Database.
				if (cTask.map != null) {
					addMap(cTask.id, cTask.map.getLatitude(),
							cTask.map.getLongtitude(),
							cTask.map.getAddress());

				}
			}

			// Templates have no alarms. Cancelling uses prevTask because it carries the reminder
			// that was actually scheduled, and a reminder present both before and after is
			// rescheduled through setAlarm.
			if (cTask.isTemplate == 0) {

				boolean isTaskDeleted = false;
				if (cTask.getTask().deleted != null && cTask.getTask().deleted) {
					isTaskDeleted = true;
				}

				// Cancel the Alarm when the task was deleted.
				if (isTaskDeleted) {
					AlarmService.cancelAlarm(context, prevTask);
				} else if (prevTask.reminderTime == 0 && cTask.reminderTime > 0) {
					// Set the Alarm. A reminder was newly added.
					AlarmService.setAlarm(context, cTask);
				} else if (prevTask.reminderTime > 0 && cTask.reminderTime == 0) {
					// Cancel the Alarm. The reminder was removed.
					AlarmService.cancelAlarm(context, prevTask);

				} else if (prevTask.reminderTime > 0 && cTask.reminderTime > 0) {
					AlarmService.setAlarm(context, cTask);
				}
			}
		}
	}

	// Main : Query(), GetBy..()

	public boolean isRowExists(String TABLE_NAME, String id) {

		// Matches on the gid column, so it fits both TASK and TASKLIST; the table name is
		// concatenated, while the gid is bound.
		String sqlStr = "select * from " + TABLE_NAME + " where " + _TGID
				+ "=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { id });

		if (c.getCount() > 0) {
			c.close();
			return true;
		}

		c.close();
		return false;

	}

	/**
	 * Returns an open cursor over TASK with the full projection; the caller must close it.
	 */
	public Cursor query(String where) {
		return db.query(TABLE_TASKS, TASK_PROJECTION_MAP, where, null, null, null, null);
	}

	public List<CTask> getOrderList(int list_id) {
		// Returns null, not an empty list, when the list has no non-template tasks; rows come
		// ordered by parent id, then sibling id.
		List<CTask> tasks = null;

		Cursor c = queryTask(QUERY.TASK_BY_ORDER, list_id);
		if (c.getCount() > 0) {
			tasks = getTask(c);
		}

		c.close();

		return tasks;
	}

	/**
	 * Only ALLTASKS and TASK_BY_LIST_ID have a case here; any other selector returns null, while
	 * these two return a list that may be empty.
	 */
	public List<CTask> query(QUERY query, Integer id) {
		Cursor c = null;
		switch (query) {
		case ALLTASKS:
			c = queryTask(QUERY.ALLTASKS, id);
			break;

		case TASK_BY_LIST_ID:
			c = queryTask(QUERY.TASK_BY_LIST_ID, id);
			break;
		}

		List<CTask> list;
		if (c == null) {
			return null;
		} else {
			list = new ArrayList<CTask>();
			if (c.getCount() > 0) {
				list = getTask(c);
			}
			c.close();
		}

		return list;
	}

	/**
	 * Returns an open cursor that the caller must close. Selectors without a case of their own run
	 * the query builder with no condition, which yields every task row.
	 */
	public Cursor queryTask(QUERY queryType, Integer id) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(TABLE_TASKS);

		Cursor c = null;
		switch (queryType) {
		case ALLTASKS:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _TEMPLATE_FLAG + "!=1", null,
					null, null, null);
			break;
		case COMPLETED:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _COMPLETED + "=1 AND "
					+ _TEMPLATE_FLAG + "!=1", null, null, null, null);
			break;
		case TASK_BY_TASK_ID:
			// There is no break, so execution continues into default, which runs the builder with
			// this condition.
			sqlBuilder.appendWhere(TaskCriterion.taskByTaskId(id));
		default:
			try {
				c = sqlBuilder.query(db, TASK_PROJECTION_MAP, null, null, null, null,
						null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case TASK_BY_TASK_MID:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _DELETED + "!=1 AND "
					+ _TEMPLATE_FLAG + "!= 1  AND " + _MASTER_ID + "=" + id, null,
					null, null, null);
			break;
		case TASK_BY_LIST_ID:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _LIST_ID + "=" + id + " AND "
					+ _TEMPLATE_FLAG + "!=1", null, null, null, null);
			break;

		case INCOMPLETED:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _COMPLETED + "=0 AND "
					+ _TEMPLATE_FLAG + "!=1", null, null, null, null);
			break;

		case COUNT_BY_LIST_ID:
			c = db.rawQuery(
					"select count(_id) from " + TABLE_TASKS + " where "
							+ _LIST_ID + "=" + id + " AND " + _TEMPLATE_FLAG	+ "!=1 AND "
							+ _DELETED + "!=1", null);
			break;

		case COMPLETED_BY_LIST_ID:
			c = db.rawQuery("select count(_id) from " + TABLE_TASKS + " where "
							+ _LIST_ID + "=" + id + " AND " + _COMPLETED+ "=1 AND "
							+ _TEMPLATE_FLAG + "!=1 AND " + _DELETED + "!=1",null);
			break;

		case REQUIRED_UPDATES:

			// Selects pending non-template rows, plus rows that are both modified and deleted even
			// when they are templates, ordered by server modification time.
			String sqlStr = "(" + _TEMPLATE_FLAG + "!=1 AND " + _STATUSFLAG
					+ "!=" + STATUS_NONE + ") OR (" + _STATUSFLAG + "="
					+ STATUS_MODIFIED + " AND " + _DELETED + "=1)";

			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlStr, null, null,
					null, _S_MODTIME);

			Log.e("TEST", sqlStr);
			break;

		case ALARM_SET:
			// Open, non-deleted, non-template tasks with a reminder; a NULL reminder also fails
			// the "!= 0" test, because a comparison with NULL is never true in SQL.
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _COMPLETED
					+ "=0 AND " + _DELETED + "!=1 AND " + _REMINDER
					+ "!= 0 AND " + _TEMPLATE_FLAG + "!= 1", null, null,
					null, null);
			break;

		case ALARM_SET_BY_MID:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _COMPLETED
					+ "=0 AND " + _DELETED + "!=1 AND " + _REMINDER
					+ "!= 0 AND " + _TEMPLATE_FLAG + "!= 1  AND " + _MASTER_ID
					+ "=" + id, null, null, null, null);
			break;
			
		case ALARM_SET_BY_MID_ALL:
			// Same as ALARM_SET_BY_MID but without the reminder condition.
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _COMPLETED
					+ "=0 AND " + _DELETED + "!=1 AND " + _TEMPLATE_FLAG + "!= 1  AND " + _MASTER_ID
					+ "=" + id, null, null, null, null);
			break;
		case TEMPLATE_TASK:
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _TEMPLATE_FLAG
					+ "= 1", null, null, null, null);
			break;

		case TASK_BY_ORDER:
			// Sorted numerically by parent id, then sibling id; this is not the chain order that
			// sort() rebuilds.
			c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP,
					TaskCriterion.taskByListId(id) + " AND " + _TEMPLATE_FLAG
							+ "!= 1", null, null, null,
					_LOCAL_PID + ", " + _LOCAL_SID);

			break;

		}
		return c;
	}

	
	/**
	 * A tid of -2 selects tasks from all lists, and any other value limits the result to that
	 * list; deleted and template rows are always excluded.
	 */
	public List<CTask> getTaskByCriteria(Criterion criteria ,int tid) {
		List<CTask> ctasks = new ArrayList<CTask>();
		Cursor c = null;

		String COMPLETED_HIDDEN = "";

		String sqlSearchTerm = "";
		// Get Sort Type.
		Criterion.SORTTYPE ST = criteria.getSortType();
		// Hidden tasks are filtered out unless the sort is by completion; the INCOMPLETE branch
		// below does not append this filter.
		if (!(ST == Criterion.SORTTYPE.BYCOMPLETE_ASC || ST == Criterion.SORTTYPE.BYCOMPLETE_DESC))
		{
		   COMPLETED_HIDDEN = _HIDDEN +" !=1";
		   COMPLETED_HIDDEN = " AND " + COMPLETED_HIDDEN;
		}
		

		// Get the search Term, if the user did it.
		String search_str = criteria.getKeyword();
		if (search_str == null) {
			search_str = "";
		}
		
		if (search_str.trim().length() > 0) {
			// sqlEscapeString quotes the pattern and doubles any single quote inside it, so the
			// keyword milk gives AND (title like '%milk%' OR notes like '%milk%'). A blank or
			// whitespace-only keyword adds no condition.
			search_str = DatabaseUtils.sqlEscapeString("%" + search_str + "%");
			sqlSearchTerm = " AND (" + _TITLE + " like " + search_str + " OR "
					+ _NOTES + " like " + search_str + ")";
		}

		// Available Complete & Filter.
		// ALL, COMPLETE, INCOMPLETE.
		switch (criteria.getFilterType()) {

		case ALL:

			if (tid == -2) {
				String sqlCondition = _TEMPLATE_FLAG + " != 1 AND "
						+ _DELETED + "!=1" + COMPLETED_HIDDEN;
				sqlCondition += sqlSearchTerm;
				c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlCondition,
						null, null, null, null);
			} else {
				String sqlCondition = _LIST_ID + "=" + tid + " AND "
						+ _TEMPLATE_FLAG + " != 1 AND " + _DELETED + "!=1" + COMPLETED_HIDDEN;
				sqlCondition += sqlSearchTerm;
				c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlCondition,
						null, null, null, null);
			}

			break;

		case COMPLETE:

			if (tid == -2) {
				String sqlCondition = _COMPLETED + "= 1 AND " + _TEMPLATE_FLAG
						+ " != 1 AND " + _DELETED + "!=1" + COMPLETED_HIDDEN;

				sqlCondition += sqlSearchTerm;
				c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlCondition,
						null, null, null, null);
			} else {
				String sqlCondition = _LIST_ID + "=" + tid + " AND "
						+ _COMPLETED + "= 1 AND " + _TEMPLATE_FLAG
						+ " != 1 AND " + _DELETED + " !=1" + COMPLETED_HIDDEN;
				sqlCondition += sqlSearchTerm;
				c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlCondition,null, null, null, null);
			}

			break;

		case INCOMPLETE:

			if (tid == -2) {
				String sqlCondition = _COMPLETED + "= 0 AND " + _TEMPLATE_FLAG
						+ " != 1 AND " + _DELETED + "!=1";

				sqlCondition += sqlSearchTerm;
				c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlCondition,
						null, null, null, null);
			} else {
				String sqlCondition = _LIST_ID + "=" + tid + " AND "
						+ _COMPLETED + "= 0 AND " + _TEMPLATE_FLAG
						+ " != 1 AND " + _DELETED + "!=1";
				sqlCondition += sqlSearchTerm;
				c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, sqlCondition,null, null, null, null);
			}

			break;
		}

		if (c.getCount() > 0) {
			ctasks = getTask(c);
		}

		c.close();

		return ctasks;
	}

	/**
	 * Counts completed, non-deleted, non-template tasks in the list; the count query always
	 * returns one row.
	 */
	public int getCompletedTaskCountByLid(int list_id) {
		int count = 0;

		Cursor c = queryTask(QUERY.COMPLETED_BY_LIST_ID, list_id);
		c.moveToFirst();
		if (c.getCount() > 0) {
			count = c.getInt(0);
		}
		c.close();

		return count;
	}
	
	/**
	 * Counts tasks across all lists, leaving out deleted and template rows.
	 */
	public int getTotalCount()
	{
		int count = 0;
		Cursor c = db.rawQuery("select count(_id) from " + TABLE_TASKS + " where " + _TEMPLATE_FLAG + "!=1 AND "+ _DELETED + "!=1", null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			count = c.getInt(0);
		}
		c.close();

		return count;
	}
	
	public int getCompletedCount()
	{
		int count = 0;
		Cursor c = db.rawQuery("select count(_id) from " + TABLE_TASKS + " where " + _COMPLETED + "=1 AND "+ _TEMPLATE_FLAG + "!=1 AND "+ _DELETED + "!=1", null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			count = c.getInt(0);
		}
		c.close();

		return count;
	}

	public int getTaskCountByLid(int list_id) {
		int count = 0;

		Cursor c = queryTask(QUERY.COUNT_BY_LIST_ID, list_id);
		c.moveToFirst();
		if (c.getCount() > 0) {
			count = c.getInt(0);
		}
		c.close();

		return count;
	}

	/**
	 * ALL_LIST includes lists flagged deleted, unlike getAllList; the result is empty rather than
	 * null when nothing matches.
	 */
	public List<CTaskList> query(QUERY_LIST query) {
		Cursor c = null;
		switch (query) {
		case ALL_LIST:
			c = db.query(TABLE_TASKLISTS, TASKLIST_PROJECTION_MAP, null,
					null, null, null, null);
			break;

		case REQUIRED_UPDATED_LIST:
			c = db.query(TABLE_TASKLISTS, TASKLIST_PROJECTION_MAP, _TSTATUS
					+ "!=" + STATUS_NONE, null, null, null, null);
			break;
		}

		List<CTaskList> cTasklist = new ArrayList<CTaskList>();
		if (c.getCount() > 0) {
			cTasklist = getTaskList(c);
		}

		c.close();
		return cTasklist;
	}

	/**
	 * Returns an open cursor; ALL_LIST adds no condition.
	 */
	private Cursor queryTasklist(QUERY_LIST queryList) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(TABLE_TASKLISTS); // Table Names

		// Adding To Criteria To Query Condition.
		switch (queryList) {
		case REQUIRED_UPDATED_LIST:
			sqlBuilder.appendWhere(ListCriterion.reguiredUpdated());
			break;
		}

		Cursor c = sqlBuilder.query(db, TASKLIST_PROJECTION_MAP, "", null,
				null, null, null);

		return c;
	}

	/**
	 * Returns null when no list has that _id.
	 */
	public CTaskList getTaskListById(int id) {
		CTaskList cTl = null;
		Cursor c = db.query(TABLE_TASKLISTS, TASKLIST_PROJECTION_MAP, _TID
				+ " = " + id, null, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			cTl = getSingleTaskList(c);
		}

		c.close();
		return cTl;
	}

	/**
	 * Reads from TASK; returns null when the row is missing or has no gid yet.
	 */
	public String getTaskGID(long id) {
		String gid = null;
		String[] projection = new String[] { _GID };
		Cursor c = db.query(TABLE_TASKS, projection, _ID + "=" + id, null, null,
				null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			gid = c.getString(c.getColumnIndex(_GID));
		}

		c.close();

		return gid;
	}

	/**
	 * Reads the gid of a task list, not of a task.
	 */
	public String getGID(int id) {
		String gid = null;
		String[] projection = new String[] { _GID };
		Cursor c = db.query(TABLE_TASKLISTS, projection, _ID + "=" + id, null,
				null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			gid = c.getString(c.getColumnIndex(_GID));
		}

		c.close();

		return gid;
	}

	/**
	 * Reads the seq value that SQLite keeps in sqlite_sequence for AUTOINCREMENT tables and adds
	 * 1, so seq 41 gives 42; when the table has no entry there, it returns 0.
	 */
	public int getNextAutoIncrement(String tableName) {
		String sqlStr = "SELECT * FROM SQLITE_SEQUENCE" + " WHERE " + "name ="
				+ "'" + tableName + "'";

		Cursor c = db.rawQuery(sqlStr, null);

		int count = -1;
		c.moveToFirst();
		if (!c.isAfterLast()) {
			count = c.getInt(c.getColumnIndex("seq"));
		}

		c.close();

		return count + 1;

	}

	/**
	 * Maps a list gid to its local _id; returns 0 when nothing matches, whereas getIDFromGIDInTl
	 * returns -1.
	 */
	public int getTaskListGID(String gid) {
		int id = 0;

		String sqlStr = "select _id from TASKLIST where gid=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { gid });

		if (c.getCount() > 0) {
			c.moveToFirst();
			id = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();

		return id;
	}

	/**
	 * Tasks waiting for sync, with the oldest server modification time first.
	 */
	public List<CTask> getRequiredUpdatedTask() {
		// Task Queries
		List<CTask> cTasks = new ArrayList<CTask>();
		Cursor c = queryTask(QUERY.REQUIRED_UPDATES, 0);
		if (c.getCount() > 0) {
			cTasks = getTask(c);
		}

		c.close();
		return cTasks;
	}
	/**
	 * Non-deleted, non-template tasks whose master id equals id.
	 */
	public List<CTask> getTaskByMid(int id)
	{
		List<CTask> cTasks = new ArrayList<CTask>();
		Cursor c = queryTask(QUERY.TASK_BY_TASK_MID, id);

		if (c.getCount() > 0) {
			cTasks = getTask(c);
		}

		c.close();
		return cTasks;
	}

	/**
	 * With isAll, tasks without a reminder are included as well.
	 */
	public List<CTask> getReminderByMasterID(int id, boolean isAll) {
		List<CTask> cTasks = new ArrayList<CTask>();
		Cursor c;
		if(isAll)
		{
			c = queryTask(QUERY.ALARM_SET_BY_MID_ALL, id);
		}
		else
		{
			c = queryTask(QUERY.ALARM_SET_BY_MID, id);
		}
		

		if (c.getCount() > 0) {
			cTasks = getTask(c);
		}

		c.close();
		return cTasks;
	}

	public List<CTask> getReminder() {
		List<CTask> cTasks = new ArrayList<CTask>();
		Cursor c = queryTask(QUERY.ALARM_SET, 0);

		if (c.getCount() > 0) {
			cTasks = getTask(c);
		}

		c.close();
		return cTasks;
	}

	public List<CTask> getTemplates() {
		List<CTask> cTasks = new ArrayList<CTask>();
		Cursor c = queryTask(QUERY.TEMPLATE_TASK, 0);

		if (c.getCount() > 0) {
			cTasks = getTask(c);
		}

		c.close();
		return cTasks;
	}

	/**
	 * Reads only the row the cursor is on; the caller positions it first.
	 */
	private CTaskList getSingleTaskList(Cursor c) {

		CTaskList ctl = new CTaskList();
		TaskList tl = new TaskList();

		// Assemble Task List Details.
		tl.id = c.getString(c.getColumnIndex(_TGID));
		tl.etag = c.getString(c.getColumnIndex(_TETAG));
		tl.title = c.getString(c.getColumnIndex(_TTITLE));

		ctl.id = c.getInt(c.getColumnIndex(_TID));
		ctl.color = c.getInt(c.getColumnIndex(_TCOLOR));
		ctl.lastUpdate = c.getString(c.getColumnIndex(_TL_MODTIME));
		ctl.isDefault = c.getInt(c.getColumnIndex(_TISDEFAULT));
		ctl.isDeleted = c.getInt(c.getColumnIndex(_TDELETED));
		ctl.status = c.getInt(c.getColumnIndex(_TSTATUS));
		ctl.sortType = c.getInt(c.getColumnIndex(_TSORTYTPE));
		ctl.sModTime = c.getString(c.getColumnIndex(_TS_MODTIME));
		ctl.order = c.getInt(c.getColumnIndex(_TORDER));
		ctl.account = c.getString(c.getColumnIndex(_TACCOUNT));

		ctl.setTask(tl);

		return ctl;
	}

	/**
	 * Reads from the first row to the end, then closes the cursor itself.
	 */
	private List<CTaskList> getTaskList(Cursor c) {
		List<CTaskList> cTasklists = new ArrayList<CTaskList>();

		// Retrieve all tasklists.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CTaskList ctl = new CTaskList();
			TaskList tl = new TaskList();

			// Assemble Task List Details.
			tl.id = c.getString(c.getColumnIndex(_TGID));
			tl.etag = c.getString(c.getColumnIndex(_TETAG));
			tl.title = c.getString(c.getColumnIndex(_TTITLE));

			ctl.id = c.getInt(c.getColumnIndex(_TID));
			ctl.color = c.getInt(c.getColumnIndex(_TCOLOR));
			ctl.lastUpdate = c.getString(c.getColumnIndex(_TL_MODTIME));
			ctl.isDefault = c.getInt(c.getColumnIndex(_TISDEFAULT));
			ctl.isDeleted = c.getInt(c.getColumnIndex(_TDELETED));
			ctl.status = c.getInt(c.getColumnIndex(_TSTATUS));
			ctl.sortType = c.getInt(c.getColumnIndex(_TSORTYTPE));
			ctl.sModTime = c.getString(c.getColumnIndex(_TS_MODTIME));
			ctl.order = c.getInt(c.getColumnIndex(_TORDER));
			ctl.account = c.getString(c.getColumnIndex(_TACCOUNT));

			ctl.setTask(tl);

			cTasklists.add(ctl);
			c.moveToNext();
		}
		c.close();
		return cTasklists;
	}

	/**
	 * Reads every row from the first and closes the cursor, so callers must not reuse it
	 * afterwards.
	 */
	private List<CTask> getTask(Cursor c) {
		List<CTask> cTasks = new ArrayList<CTask>();
		c.moveToFirst();
		while (!c.isAfterLast()) {

			cTasks.add(getCTask(c));
			c.moveToNext();

		}
		c.close();

		return cTasks;
	}

	public CTask getCTaskByLocalId(int id) {
		CTask ct = null;

		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(TABLE_TASKS);
		sqlBuilder.appendWhere(TaskCriterion.taskByTaskId(id));
		Cursor c = sqlBuilder.query(db, TASK_PROJECTION_MAP, null, null, null,
				null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			ct = getCTask(c);
		}

		c.close();

		return ct;
	}

	/**
	 * NULL integer columns come back as 0, which is how sibling, reminder and master id signal
	 * that they are absent. Each call also runs two more queries, one for photos and one for the
	 * map.
	 */
	private CTask getCTask(Cursor c) {
		CTask ct = new CTask();
		Task t = new Task();

		t.id = c.getString(c.getColumnIndex(_GID));
		t.etag = c.getString(c.getColumnIndex(_ETAG));
		t.title = c.getString(c.getColumnIndex(_TITLE));
		t.notes = c.getString(c.getColumnIndex(_NOTES));
		// Any value other than TASK_COMPLETE maps to the needsAction status.
		t.status = (c.getInt(c.getColumnIndex(_COMPLETED)) == TASK_COMPLETE) ? TASK_COMPLETED
				: TASK_INCOMPLETED;
		t.due = c.getString(c.getColumnIndex(_DUEDATE));
		t.completed = c.getString(c.getColumnIndex(_COMPLETED_DATE));
		t.updated = c.getString(c.getColumnIndex(_S_MODTIME));
		t.hidden = (c.getInt(c.getColumnIndex(_HIDDEN)) == TASK_HIDDEN) ? true : false;
		t.deleted = (c.getInt(c.getColumnIndex(_DELETED)) == TASK_DELETED) ? true : false;

		ct.id = c.getInt(c.getColumnIndex(_ID));
		ct.sibling = c.getInt(c.getColumnIndex(_LOCAL_SID));
		ct.parent = c.getInt(c.getColumnIndex(_LOCAL_PID));
		ct.lastUpdated = c.getString(c.getColumnIndex(_L_MODTIME));
		ct.status = c.getInt(c.getColumnIndex(_STATUSFLAG));
		ct.lid = c.getInt(c.getColumnIndex(_LIST_ID));

		ct.repeat_unit = c.getInt(c.getColumnIndex(_REPEATUNIT));
		ct.repeat_flag = c.getInt(c.getColumnIndex(_REPEATFLAG));
		ct.reminderTime = c.getLong(c.getColumnIndex(_REMINDER));
		ct.lastRepeat = c.getLong(c.getColumnIndex(_LAST_REPEAT));
		ct.masterId = c.getLong(c.getColumnIndex(_MASTER_ID));
		ct.isTemplate = c.getInt(c.getColumnIndex(_TEMPLATE_FLAG));
		ct.priority = (c.getInt(c.getColumnIndex(_PRIORITY)) == TASK_PRIORITY)?true:false;
		ct.reminderOffset = c.getLong(c.getColumnIndex(_REMINDER_OFFSET));
		
		ct.priLvl = c.getInt(c.getColumnIndex(_PRIORITY2));
		

		// Retrieving the photos (String formatted) items by a specified Task
		// ID.
		// After completing Retrieving, will be joined into current List String
		// photo files.
		List<String> listPhoto = getPhotoForId(ct.id);
		ct.map = getMapForId(ct.id);
		ct.photos = listPhoto;

		ct.setTask(t);

		return ct;
	}

	// Main : is~Exists,

	public boolean isGIDExistInTL(String gid) {
		String sqlStr = "select _id from TASKLIST where gid=?";

		Cursor c = db.rawQuery(sqlStr, new String[] { gid });
		if (c.getCount() > 0) {
			c.close();
			return true;
		}

		c.close();

		return false;
	}

	/**
	 * Counts the lists not flagged deleted.
	 */
	public int getListCount() {

		int count = 0;
		Cursor c = db.query(TABLE_TASKLISTS, TASKLIST_PROJECTION_MAP,
				_TDELETED + "=0", null, null, null, _TORDER);

		if (c.getCount() > 0) {

			// Retrieve its count.
			count = c.getCount();
		}

		c.close();
		return count;
	}

	public boolean isGIDExist(String gid) {
		String sqlStr = "select _id from TASK where gid=?";

		Cursor c = db.rawQuery(sqlStr, new String[] { gid });

		if (c.getCount() > 0) {
			c.close();
			return true;
		}

		c.close();

		return false;
	}

	/**
	 * Returns -1 when no list has the gid.
	 */
	public int getIDFromGIDInTl(String gid) {
		int id = -1;

		String sqlStr = "select _id from TASKLIST where gid=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { gid });

		if (c.getCount() > 0) {
			c.moveToFirst();
			id = c.getInt(0);
		}

		c.close();
		return id;
	}

	/**
	 * Returns -1 when no task has the gid; addTask and updateTask take -1 to mean the parent is
	 * not stored locally.
	 */
	public int getIDFromGID(String gid) {
		int id = -1;

		String sqlStr = "select _id from TASK where gid=?";
		Cursor c = db.rawQuery(sqlStr, new String[] { gid });

		if (c.getCount() > 0) {
			c.moveToFirst();
			id = c.getInt(0);
		}

		c.close();
		return id;
	}

	/**
	 * Includes templates, since only the deleted flag is checked.
	 */
	public int getSeriesCountByMID(int masterId) {

		String cntQuery = "select _id from " + TABLE_TASKS + " where "
				+ _MASTER_ID + "=" + masterId + " AND " + _DELETED + "!=1";
		Cursor c = db.rawQuery(cntQuery, null);

		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Returns the gid of the first list flagged default, or null; a default list that has no
	 * server id yet also gives null.
	 */
	public String getDefaultList() {
		String[] vals = new String[] { _TGID };
		Cursor c = db.query(TABLE_TASKLISTS, vals, _TISDEFAULT + "=1", null,
				null, null, null);

		String tGid = null;
		c.moveToFirst();
		if (!c.isAfterLast()) {
			tGid = c.getString(c.getColumnIndex(_TGID));
		}
		c.close();
		return tGid;

	}

	/**
	 * Non-deleted lists ordered by _order; returns an empty list when there are none.
	 */
	public List<CTaskList> getAllList() {
		List<CTaskList> cTasks = new ArrayList<CTaskList>();
		Cursor c = db.query(TABLE_TASKLISTS, TASKLIST_PROJECTION_MAP,
				_TDELETED + "=0", null, null, null, _TORDER);
		if (c.getCount() > 0) {
			cTasks = getTaskList(c);
		}
		c.close();

		return cTasks;
	}

	// Main : System Scheme, Data.

	public void insertLastSync(long SYNCTIME) {
		// Creates the system row with a NULL lastupdate; updateLastSync writes the time into it
		// later.
		ContentValues args = new ContentValues();
		args.putNull("lastupdate");
		db.insert(TABLE_SYSTEM_DATA, null, args);
	}

	/**
	 * Returns the stored time, or creates the row and returns null when none exists yet. A NULL
	 * lastupdate reads as 0 through getLong, so once the row exists this returns 0 until a time is
	 * written.
	 */
	public Long getLastSync(long SYNCTIME) {
		Cursor c = db.query(TABLE_SYSTEM_DATA, new String[] { "lastupdate" }, null,
				null, null, null, null);
		c.moveToFirst();

		if (!c.isAfterLast()) {
			long lastSync = c.getLong(0);
			c.close();
			return lastSync;
		}

		c.close();
		insertLastSync(SYNCTIME);

		return null;

	}

	/**
	 * Same lookup as above, but it never creates the row.
	 */
	public Long getLastSync() {
		Cursor c = db.query(TABLE_SYSTEM_DATA, new String[] { "lastupdate" }, null,
				null, null, null, null);
		c.moveToFirst();

		if (!c.isAfterLast()) {
			long lastSync = c.getLong(0);
			c.close();
			return lastSync;
		}

		c.close();

		return null;

	}

	/**
	 * Updates every system row and sets its id to 1; it changes nothing while no row has been
	 * created.
	 */
	public void updateLastSync(long SYNCTIME) {
		ContentValues args = new ContentValues();
		args.put(SID, "1");
		args.put("lastupdate", SYNCTIME);
		db.update(TABLE_SYSTEM_DATA, args, null, null);
	}

	public void deleteLastSync() {
		db.delete(TABLE_SYSTEM_DATA, null, null);
	}

	/**
	 * Returns null when no task has the gid.
	 */
	public CTask getTaskByGid(String gid) {
		CTask cTask = null;
		Cursor c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _GID + "=?",
				new String[] { gid }, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			cTask = getCTask(c);
		}
		c.close();

		return cTask;
	}

	/**
	 * Sets the status flag of the row with the given id in the given table.
	 */
	public void setTaskStatus(String table, int task_id, int status) {
		ContentValues cv = new ContentValues();
		cv.put(_STATUSFLAG, status);
		// Works for TASK and TASKLIST, whose status columns are both named _status.
		db.update(table, cv, _ID + "='" + task_id + "'", null);
	}

	/**
	 * Exact, case-sensitive match against stored suggestion titles.
	 */
	public boolean isExists(String text) {
		String sqlStr = "select * from " + TABLE_SUGGESTION + " where "	+ STITLE_HISTORY + "=?";

		Cursor c = db.rawQuery(sqlStr, new String[] { text });
		if (c.getCount() > 0) {
			c.close();
			return true;
		}

		c.close();

		return false;
	}

	/**
	 * Counts photo rows naming the file across all tasks; updateTask removes the file from storage
	 * only when this count reaches 0.
	 */
	public int getPhotoCount(String text) {
		String sqlStr = "select * from " + TABLE_PHOTO + " where " + _PFILE
				+ "=?";

		Cursor c = db.rawQuery(sqlStr, new String[] { text });

		c.moveToFirst();
		int count = 0;
		if (c.getCount() > 0) {
			count = c.getCount();

			c.close();
			return count;
		}

		c.close();

		return count;
	}

	/**
	 * Same lookup as getIDFromGID but returns a long; returns -1 when no task has the gid.
	 */
	public long getLocalIdByParent(String gid) {
		Cursor c = db.query(TABLE_TASKS, new String[] { _ID }, _GID + "=?",
				new String[] { gid }, null, null, null);
		c.moveToFirst();
		long id = -1;
		if (c.getCount() > 0) {
			id = c.getLong(c.getColumnIndex(_ID));
		}

		c.close();

		return id;
	}

	/**
	 * Stamps every task's server modification time with a fixed past date (Calendar months count
	 * from 0), so every stored stamp becomes older than any recent time.
	 */
	public void resetUpdateToHistory() {
		Calendar c = Calendar.getInstance();
		c.set(1990, 0, 1);

		String d = DateUtil.DateToRFC3339(c.getTime());
		ContentValues cv = new ContentValues();
		cv.put(_S_MODTIME, d);

		db.update(TABLE_TASKS, cv, null, null);
	}

	/**
	 * Returns the position recorded just before the last child whose position is below pos, or 0.
	 * Example: with positions 100, 200 and 300 and pos 250, 100 qualifies and sets 0, 200
	 * qualifies and sets 100, 300 does not qualify, so 100 is returned.
	 */
	public long getSiblingId(long pid, long pos) {

		Cursor c = db.query(TABLE_TASKS, new String[] { _POSITION }, _LOCAL_PID
				+ "=" + pid + " AND " + _DELETED + " != 1", null, null, null,
				_POSITION);
		c.moveToFirst();

		long rPrev = 0;
		long prev = 0;
		while (!c.isAfterLast()) {
			long gPos = c.getLong(c.getColumnIndex(_POSITION));

			if (pos > gPos) {
				rPrev = prev;
			}

			prev = gPos;
			c.moveToNext();
		}

		c.close();

		return rPrev;
	}

	/**
	 * With no children, MAX yields one row holding NULL, which reads as 0, so -1 comes back only
	 * when no row is returned at all.
	 */
	public long getMaxPosition(long pid) {

		Cursor c = db.query(
				TABLE_TASKS,
				new String[] { "MAX(" + _POSITION + ")" },
				_LOCAL_PID + "=" + pid + " AND " + _DELETED + " != 1",
				null, null, null, _POSITION);

		c.moveToFirst();
		long position = -1;
		if (!c.isAfterLast()) {
			position = c.getLong(0);
		}

		c.close();
		return position;
	}

	/**
	 * Counts the non-deleted rows whose parent is pid; pid can be a list id or a task id.
	 */
	public int getChildCounts(long pid) {

		Cursor c = db.query(
				TABLE_TASKS,
				new String[] { "count(_id)" },
				_LOCAL_PID + "=" + pid + " AND " + _DELETED + " != 1",
				null, null, null, _POSITION);

		c.moveToFirst();

		int count = c.getInt(0);
		c.close();
		return count;

	}

	/**
	 * Top-level tasks of list lid that are neither deleted nor templates become children of an
	 * empty root, and getCustomOrder then adds their subtrees.
	 */
	public GTree<CTask> getCustomOrderHelper(int lid) {
		Cursor c = db.query(
				TABLE_TASKS,
				TASK_PROJECTION_MAP,
				_LOCAL_PID + "=" + lid + " AND " + _DELETED + " != 1 AND "
						+ _TEMPLATE_FLAG + "=0", null, null, null, null);

		c.moveToFirst();

		List<CTask> tasks = getTask(c);
		c.close();

		GTree<CTask> root = new GTree<CTask>();
		getCustomOrder(root, tasks, 0, lid);

		return root;
	}

	/**
	 * Depth-first: each task gets indent n, increasing by 3 per level, and a reference to its own
	 * tree node; its non-deleted children are then loaded with one query and added under it in
	 * chain order.
	 */
	public void getCustomOrder(GTree<CTask> root, List<CTask> tasks, int n,
			long id) {

		// Fixing the sibling order
		sort(id, tasks);

		for (CTask t : tasks) {

			t.indent = n;
			GTree<CTask> newRoot = new GTree<CTask>();
			t.node = newRoot;

			newRoot.setData(t);

			root.addChild(newRoot);
			Cursor c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _LOCAL_PID + "="
					+ t.id + " AND " + _DELETED + " != 1", null, null, null,
					null);

			c.moveToFirst();

			// getTask closes this cursor.
			List<CTask> ctasks = getTask(c);

			if (ctasks.size() > 0) {
				getCustomOrder(newRoot, ctasks, n + 3, t.id);
			}
		}
	}

	/**
	 * The result is unordered; callers pass it to sort() to get chain order.
	 */
	public List<CTask> getTaskByPid(long pid) {
		Cursor c = db.query(TABLE_TASKS, TASK_PROJECTION_MAP, _LOCAL_PID + "=" + pid
				+ " AND " + _DELETED + " != 1", null, null, null, null);

		c.moveToFirst();

		List<CTask> ctasks = getTask(c);
		return ctasks;
	}

	/**
	 * Reorders tasks in place into sibling-chain order. Example: ids [7, 5, 6] with sibling links
	 * 5 to 0, 6 to 5 and 7 to 6: the first pass moves 5 to the front, giving [5, 7, 6], and the
	 * second pass brings 6 right after 5, giving [5, 6, 7].
	 */
	public void sort(long lid, List<CTask> tasks) {
		int count = tasks.size();

		// Sorting the Sibling order, getting the first element.
		for (int i = 0; i < count; i++) {
			// When more than one task qualifies as head, the last one found ends up at index 0.
			if (tasks.get(i).parent == lid && tasks.get(i).sibling == 0) {
				Collections.swap(tasks, 0, i);
			}
		}

		// Sorting the Sibling order, getting the rest elements.
		for (int i = 0; i < count; i++) {
			CTask t = tasks.get(i);
			for (int j = i + 1; j < count; j++) {
				CTask t1 = tasks.get(j);

				// Moves the task whose predecessor is tasks[i] to position i + 1.
				if (t1.sibling == t.id) {
					Collections.swap(tasks, i + 1, j);
					break;
				}
			}
		}
	}
}
