package com.obbemex.tasksntodos.Widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;

/**
 * Serves the data URI that ListViewManager hands a scrollable-widget launcher,
 * content://com.obbemex.tasksntodos/TASK: the tasks that are not deleted, not completed and not
 * repeat templates, as the other widgets pick them. Read only.
 */
public class TaskContentProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!DAO.TABLE_TASKS.equals(uri.getLastPathSegment()))
			return null;
		return MyApplication.getDB().query(DAO.TABLE_TASKS, projection, DAO._COMPLETED + "=? AND "
				+ DAO._TEMPLATE_FLAG + "!=? AND " + DAO._DELETED + "!=?", new String[] { "0", "1", "1" }, null, null, null);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
