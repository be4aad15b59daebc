/*
 * Defines the SQLite schema for task lists, tasks, sync bookkeeping, title suggestions, photos and
 * map locations, and exposes the table names, column names, flag values and projection arrays that
 * other code uses to build queries. The framework calls onCreate on a fresh database, which builds
 * all six tables and pushes the task id sequence past 100000000. When the stored version differs
 * from DATABASE_VERSION it calls onUpgrade instead. For old versions 1 to 5, onUpgrade adds the
 * photo and map tables if they are absent, empties SYSTEM_DATA and rewinds every task's server
 * modification time through resetUpdateToHistory; any other old version drops and rebuilds
 * everything.
 */
package com.obbemex.tasksntodos;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbemex.tasksntodos.Util.DateUtil;

import java.util.Calendar;

class OpenHelper extends SQLiteOpenHelper
{
	private Context mContext;
	
	private static final String DATABASE_NAME = "mygoogledb.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version. Only stored
	 * versions 1 to 5 have incremental branches there, so a database at 6 would take the
	 * drop-and-recreate path and lose its rows.
	 */
	private static final int DATABASE_VERSION = 6;
	public static final String TABLE_TASKLISTS = "TASKLIST";
	public static final String TABLE_TASKS = "TASK";
	public static final String TABLE_SYSTEM_DATA = "SYSTEM_DATA";
	public static final String TABLE_SUGGESTION = "SUGGESTION";
	public static final String TABLE_PHOTO = "PHOTO";
	public static final String TABLE_MAP = "MAP";
	
	/**
	 * Values for the _status columns of TASK and TASKLIST; both columns default to 0, which is
	 * STATUS_NONE.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_MODIFIED = 1;
	public static final int STATUS_NEW = 2;
	public static final int STATUS_DELETE = 3;
	public static final int STATUS_CLEAR = 4;
	
	public static final int TASK_COMPLETE = 1;
	public static final int TASK_INCOMPLETE = 0;
	
	public static final int TASK_DELETED = 1;
	public static final int TASK_NOTDELETED = 0;
	
	public static final int TASK_HIDDEN = 1;
	public static final int TASK_NOTHIDDEN = 0;
	
	public static final int TASK_PRIORITY = 1;
	public static final int TASK_NOPRIORITY = 0;
	
	/**
	 * These are text values, not column names, even though TASK_COMPLETED has the same text as the
	 * _COMPLETED column name; the _COMPLETED column itself is declared INTEGER.
	 */
	public static final String TASK_COMPLETED = "completed";
	public static final String TASK_INCOMPLETED = "needsAction";
	
	// TASK Table
	public static final String _ID = "_id";
	public static final String _GID = "gid";
	public static final String _TITLE = "title";
	public static final String _STATUSFLAG = "_status";
	public static final String _NOTES = "notes";
	public static final String _DUEDATE = "due_date";
	public static final String _COMPLETED = "completed";
	public static final String _COMPLETED_DATE = "completed_date";
	public static final String _DELETED = "_deleted";
	public static final String _HIDDEN = "_hidden";
	public static final String _ETAG = "etag";
	public static final String _LIST_ID = "list_id";
	public static final String _PRIORITY = "priority";
	public static final String _REPEATUNIT = "repeat_unit";
	public static final String _REPEATFLAG = "repeat_flag";
	public static final String _REMINDER = "reminder_time";
	public static final String _LOCAL_PID= "local_parent_id";
	public static final String _POSITION= "position";
	public static final String _LOCAL_SID = "local_sibling_id";
	public static final String _L_MODTIME = "l_mod_time";
	public static final String _S_MODTIME = "s_mod_time";
	public static final String _LAST_REPEAT = "_last_repeat";
	public static final String _MASTER_ID = "_master_id";
	public static final String _TEMPLATE_FLAG = "_template_flag";
	public static final String _PRIORITY2 = "priority2";
	public static final String _REMINDER_OFFSET = "_reminder_offset";
	
	//Table of tasklist
	public static final String _TID = "_id";
	public static final String _TGID = "gid";
	public static final String _TTITLE = "title";
	public static final String _TSTATUS = "_status";
	public static final String _TETAG = "etag";
	public static final String _TISDEFAULT = "is_default";
	public static final String _TACCOUNT = "account";
	public static final String _TL_MODTIME = "local_modified_time";
	public static final String _TS_MODTIME = "server_modified_time";
	public static final String _TDELETED = "_deleted";
	public static final String _TORDER = "_order";
	public static final String _TCOLOR = "_color";
	public static final String _TSORTYTPE = "sort_type";
	
	//table of suggestion
	public static final String _MID = "_id";
	/**
	 * The suggestion table's autoincrement key is created under this name ("id"), not "_id".
	 */
	public static final String SID = "id";
	public static final String STITLE_HISTORY = "title_history";
	
	//table of photo
	public static final String _PID = "_id";
	public static final String _PFILE = "file_name";
	public static final String _IS_PHOTO = "is_photo";
	
	//table of map location
	public static final String _LATITUDE = "_latitude";
	/**
	 * The spelling here must match the column created in onCreate and onUpgrade, since all three
	 * build their SQL from the same text.
	 */
	public static final String _LONGTITUDE = "_longtitude";
	public static final String _ADDRESS = "_address";
	
	public static final String[] SUGGESTION_PROJECTION_MAP = new String[]{
		SID,
		STITLE_HISTORY
	};
	
	/**
	 * Names all 26 columns of TASK in a fixed order; when used as a query projection, cursor
	 * column indices follow this order. A new task column has to be added here, in onCreate and in
	 * onUpgrade.
	 */
	public static final String[] TASK_PROJECTION_MAP = new String[] {
		_ID,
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
		_PRIORITY2
	};
	
	/**
	 * Lists all 13 TASKLIST columns created in onCreate, in the order cursors will return them.
	 */
	public static final String[] TASKLIST_PROJECTION_MAP = new String[]{
		_TID,
		_TGID,
		_TETAG,
		_TTITLE,
		_TISDEFAULT,
		_TL_MODTIME,
		_TS_MODTIME,
		_TACCOUNT,
		_TDELETED,
		_TSTATUS,
		_TORDER,
		_TCOLOR,
		_TSORTYTPE
	};
	
	public static final String[] PHOTOS_PROJECTION_MAP = new String[]{
		_PID,
		_PFILE
	};
	
	/**
	 * The map and photo tables share "_id" as their key column name.
	 */
	public static final String[] MAP_PROJECTION_MAP = new String[]{
		_PID,
		_LATITUDE,
		_LONGTITUDE,
		_ADDRESS
	};
	
	/**
	 * Only records the name and version; the framework opens, creates or upgrades the file later,
	 * on the first getReadableDatabase or getWritableDatabase call.
	 */
	OpenHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		this.mContext = context;
	}
	
 	@Override
	  public void onCreate(SQLiteDatabase sqLiteDatabase) {
 		String CREATE_TASKLIST_TABLE = "CREATE TABLE " + TABLE_TASKLISTS + "("
        		+_TID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +_TGID 		+ " TEXT , "
                +_TETAG 	+ " TEXT, "
                + _TTITLE 	+ " TEXT, "
                + _TISDEFAULT 	+ " INTEGER DEFAULT 0, "
                + _TL_MODTIME 	+ " TEXT, "
                + _TS_MODTIME 	+ " TEXT, "
                + _TACCOUNT 	+ " TEXT, "
                + _TDELETED 	+ " INTEGER DEFAULT 0, "
                + _TSTATUS 		+ " INTEGER DEFAULT 0, "
                + _TORDER 		+ " INTEGER, "
                + _TCOLOR 		+ " INTEGER DEFAULT 0, "
                + _TSORTYTPE 	+ " INTEGER DEFAULT 0"
                +  ")";

 		 // Times such as the reminder, last repeat and reminder offset use BIGINT columns, while
 		 // due, completed and modification dates are stored as TEXT.
 		 String CREATE_TASK_TABLE = "CREATE TABLE " + TABLE_TASKS + "("
                + _ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + _GID 			+ " TEXT, "
                + _ETAG 		+ " TEXT, "
                + _TITLE 		+ " TEXT, "
                + _LOCAL_PID 	+ " INTEGER, "
                + _LOCAL_SID 	+ " INTEGER, "
                + _POSITION 	+ " INTEGER, "
                + _NOTES 		+ " TEXT, "
                + _COMPLETED 	+ " INTEGER, "
                + _DUEDATE 		+ " TEXT, "
                + _COMPLETED_DATE + " TEXT, "
                + _DELETED 			+ " INTEGER DEFAULT 0, "
                + _HIDDEN 			+ " INTEGER DEFAULT 0, "
                + _STATUSFLAG 		+ " INTEGER DEFAULT 0, "
                +_REMINDER 			+ " BIGINT DEFAULT 0, "
                + _REPEATUNIT 		+ " INTEGER DEFAULT 0, "
                + _REPEATFLAG 		+ " INTEGER DEFAULT 0, "
                + _LIST_ID			+ " INTEGER, "
                + _S_MODTIME 		+ " TEXT, "
                + _L_MODTIME 		+ " TEXT, "
                + _TEMPLATE_FLAG 	+ " INTEGER DEFAULT 0, "
                + _LAST_REPEAT		+ " BIGINT DEFAULT 0, "
                + _MASTER_ID 		+ " BIGINT DEFAULT 0, "
                + _PRIORITY 		+ " INTEGER DEFAULT 0, "
                + _REMINDER_OFFSET 	+ " BIGINT DEFAULT 0, "
                + _PRIORITY2 		+ " INTEGER DEFAULT 0"
              + ")";
		
		 String CREATE_SYSTEM_TABLE = "CREATE TABLE " + TABLE_SYSTEM_DATA + "(id TEXT, lastupdate BIGINT)";
		 
		 // The photo and map tables have no primary key or autoincrement, so _id holds whatever
		 // value the inserting code supplies, and duplicates are not rejected.
		 String CREATE_PHOTO_TABLE = "CREATE TABLE " + TABLE_PHOTO + "(_id INTEGER , file_name TEXT)";
		 
		 String CREATE_MAP_TABLE = "CREATE TABLE " + TABLE_MAP + "(_id INTEGER , _longtitude INTEGER, _latitude INTEGER, _address TEXT)";
		 
		 String CREATE_SUGGESTION_TABLE = "CREATE TABLE " + TABLE_SUGGESTION + "(" +
		 		"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		 		STITLE_HISTORY + " TEXT )";
		 
	    sqLiteDatabase.execSQL ( CREATE_TASKLIST_TABLE );
	    sqLiteDatabase.execSQL ( CREATE_TASK_TABLE );
	    sqLiteDatabase.execSQL ( CREATE_SYSTEM_TABLE );
	    sqLiteDatabase.execSQL (CREATE_PHOTO_TABLE);
	    sqLiteDatabase.execSQL (CREATE_MAP_TABLE);
	    sqLiteDatabase.execSQL (CREATE_SUGGESTION_TABLE);
	    
	    // Start task ids at 100000000 by inserting and removing a placeholder row
	    final String ALTER_TABLE_AUTOINCREMENT = "INSERT INTO  " + TABLE_TASKS + "(" + _ID + ") values(100000000)";
	    final String DELETE_TABLE_AUTOINCREMENT = "DELETE FROM " + TABLE_TASKS + " where "
	    			+ _ID + " = 100000000";
	    
	    // AUTOINCREMENT keeps the highest id ever used in sqlite_sequence, and deleting the row
	    // does not lower it. After this insert and delete, the next generated task _id is
	    // 100000001 instead of 1. Both statements must run after CREATE_TASK_TABLE, and only TASK
	    // is affected.
	    sqLiteDatabase.execSQL (ALTER_TABLE_AUTOINCREMENT);
	    sqLiteDatabase.execSQL (DELETE_TABLE_AUTOINCREMENT);
	  }
 	
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  // Only oldVersion is examined; each branch moves straight to the current schema. For
		  // example, a version 1 database gains the priority2 column, then the photo and map
		  // tables, and versions 2 to 5 skip the ALTER.
		  if(oldVersion == 1)
		  {
			  String sql_alter = "ALTER TABLE " + TABLE_TASKS + " ADD COLUMN " + _PRIORITY2 + " integer default 0";
			  db.execSQL(sql_alter);
			  
			  // IF NOT EXISTS keeps this from failing when the photo table is already present.
			  String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS " +
						 		TABLE_PHOTO + "(" +
						 		_PID + " INTEGER , " +
						 		_PFILE + " TEXT)";
				db.execSQL(CREATE_PHOTO_TABLE);
				
				String CREATE_MAP_TABLE = "CREATE TABLE IF NOT EXISTS " +
				 		TABLE_MAP + "(" +
				 		_PID + " INTEGER , " +
				 		_LONGTITUDE + " INTEGER, " +
				 		_LATITUDE + " INTEGER, " +
				 		_ADDRESS + " TEXT)";
						 
				db.execSQL(CREATE_MAP_TABLE);
				
				// A null where clause removes every row from SYSTEM_DATA.
				db.delete(TABLE_SYSTEM_DATA, null, null);
				// Receives the upgrade's database handle; inside onUpgrade, asking the helper for
				// a new database would fail as a recursive open.
				resetUpdateToHistory(db);
		  }
		  else if(oldVersion == 2)
		  {
			  String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS " +
						 		TABLE_PHOTO + "(" +
						 		_PID + " INTEGER , " +
						 		_PFILE + " TEXT)";
				db.execSQL(CREATE_PHOTO_TABLE);
				
				String CREATE_MAP_TABLE = "CREATE TABLE IF NOT EXISTS " +
				 		TABLE_MAP + "(" +
				 		_PID + " INTEGER , " +
				 		_LONGTITUDE + " INTEGER, " +
				 		_LATITUDE + " INTEGER, " +
				 		_ADDRESS + " TEXT)";
						 
				db.execSQL(CREATE_MAP_TABLE);
				
				db.delete(TABLE_SYSTEM_DATA, null, null);
				resetUpdateToHistory(db);
		  }
		  else if(oldVersion == 3)
		  {
			  String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS " +
						 		TABLE_PHOTO + "(" +
						 		_PID + " INTEGER , " +
						 		_PFILE + " TEXT)";
				db.execSQL(CREATE_PHOTO_TABLE);
				
				String CREATE_MAP_TABLE = "CREATE TABLE IF NOT EXISTS " +
				 		TABLE_MAP + "(" +
				 		_PID + " INTEGER , " +
				 		_LONGTITUDE + " INTEGER, " +
				 		_LATITUDE + " INTEGER, " +
				 		_ADDRESS + " TEXT)";
						 
				db.execSQL(CREATE_MAP_TABLE);
				
				db.delete(TABLE_SYSTEM_DATA, null, null);
				resetUpdateToHistory(db);
		  }
		  else if(oldVersion == 4)
		  {
			  String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS " +
						 		TABLE_PHOTO + "(" +
						 		_PID + " INTEGER , " +
						 		_PFILE + " TEXT)";
				db.execSQL(CREATE_PHOTO_TABLE);
				
				String CREATE_MAP_TABLE = "CREATE TABLE IF NOT EXISTS " +
				 		TABLE_MAP + "(" +
				 		_PID + " INTEGER , " +
				 		_LONGTITUDE + " INTEGER, " +
				 		_LATITUDE + " INTEGER, " +
				 		_ADDRESS + " TEXT)";
						 
				db.execSQL(CREATE_MAP_TABLE);
				
				db.delete(TABLE_SYSTEM_DATA, null, null);
				resetUpdateToHistory(db);
		  }
		  else if(oldVersion == 5)
		  {
			  String CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS " +
						 		TABLE_PHOTO + "(" +
						 		_PID + " INTEGER , " +
						 		_PFILE + " TEXT)";
				db.execSQL(CREATE_PHOTO_TABLE);
				
				String CREATE_MAP_TABLE = "CREATE TABLE IF NOT EXISTS " +
				 		TABLE_MAP + "(" +
				 		_PID + " INTEGER , " +
				 		_LONGTITUDE + " INTEGER, " +
				 		_LATITUDE + " INTEGER, " +
				 		_ADDRESS + " TEXT)";
						 
				db.execSQL(CREATE_MAP_TABLE);
				
				db.delete(TABLE_SYSTEM_DATA, null, null);
				resetUpdateToHistory(db);
		  }
		  else
		  {
		    // Reached for any oldVersion outside 1 to 5, such as 6 or higher. All six tables are
		    // dropped before onCreate runs, so existing tasks, lists, photos and suggestions are
		    // discarded.
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKLISTS);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKS);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYSTEM_DATA);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUGGESTION);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAP);
		 
		    onCreate(db);
		  }
	 }
	  
	 /**
	  * Sets s_mod_time on every task to 1 January 1990, formatted by DateUtil.DateToRFC3339. The
	  * date is built from the current Calendar, so hour, minute and second keep the current time
	  * of day. It takes the database handle as a parameter so it can run inside onUpgrade.
	  */
	 public void resetUpdateToHistory(SQLiteDatabase db)
	  {
		  Calendar c = Calendar.getInstance();
		  // Calendar months are zero-based, so 0 is January.
		  c.set(1990, 0, 1);
		  String d = DateUtil.DateToRFC3339(c.getTime());
		  
		  ContentValues cv = new ContentValues();
		  cv.put(_S_MODTIME, d);
		  
		  // A null where clause means every TASK row is updated; the update returns the count of
		  // changed rows, which is ignored here.
		  db.update(TABLE_TASKS, cv, null, null);
	  }
}
