/*
 * Each method returns one constant or one parameterised condition string for a query. Integer ids
 * are concatenated unquoted. deleted, requiredUpdates and newUpdate return the same strings as
 * isDeleted, isModified and isNew.
 */
package com.obbemex.tasksntodos.Task;

import android.database.DatabaseUtils;

/**
 * Builds WHERE fragments by plain string concatenation, text values quoted as SQL literals. For
 * _status, 2 marks new rows and 1 marks modified rows.
 */
public class TaskCriterion
{
	/**
	 * Java concatenates a null reference as the text null, so hasDueDate yields due_date IS NOT
	 * null.
	 */
	private static String NULL = null;

	public static String isCompleted()
	{
		return "completed=1";
	}

	public static String isIncompleted()
	{
		return "completed=0";
	}
	
	public static String isDeleted()
	{
		return "_deleted=1";
	}
	
	public static String isNew()
	{
		return "_status=2";
	}
	
	public static String isModified()
	{
		return "_status=1";
	}
	
	public static String hasDueDate()
	{
		return "due_date IS NOT " + NULL;
	}
	
	public static String taskByListId( int id )
	{
		return "list_id=" + id;
	}
	
	public static String taskByTaskId( int id )
	{
		return "_id=" + id;
	}
	
	public static String taskByTaskGId( String gid )
	{
		// sqlEscapeString wraps the value in single quotes and doubles any quotes inside it.
		return "gid=" + DatabaseUtils.sqlEscapeString(gid);
	}
	
	public static String notDeleted()
	{
		return "_deleted=0";
	}
	
	public static String deleted()
	{
		return "_deleted=1";
	}

	public static String requiredUpdates()
	{
		return "_status=1";
	}
	
	public static String newUpdate()
	{
		return "_status=2";
	}
}
