package com.obbemex.tasksntodos.Util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.obbemex.tasksntodos.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the tables with those of a DataXmlExporter backup, keeping every _id and the links
 * between rows (list_id, local_parent_id, local_sibling_id). The backup must belong to the
 * signed-in account.
 */
public class DataXmlImporter {

	private SQLiteDatabase db;
	private String message;

	public DataXmlImporter(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * name is added to the backup's file name (tnt_<name>.xml under TNT/DATA). Returns false on any
	 * failure; getMessage() then tells an account failure, and the tables are left untouched.
	 */
	public boolean importFromXML(String name, String accountName) {
		message = null;
		String account = null;
		List<String> tables = new ArrayList<String>();
		List<ContentValues> rows = new ArrayList<ContentValues>();
		try {
			InputStream in = new FileInputStream(DataXmlExporter.getFile("TNT", "tnt_" + name));
			try {
				XmlPullParser xp = Xml.newPullParser();
				xp.setInput(in, "UTF-8");
				String table = null;
				ContentValues cv = null;
				for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
					if (ev != XmlPullParser.START_TAG)
						continue;
					if (xp.getName().equals("database")) {
						account = xp.getAttributeValue(null, "account");
					} else if (xp.getName().equals("table")) {
						table = xp.getAttributeValue(null, "name");
					} else if (xp.getName().equals("row")) {
						cv = new ContentValues();
						tables.add(table);
						rows.add(cv);
					} else if (xp.getName().equals("col")) {
						cv.put(xp.getAttributeValue(null, "name"), xp.getAttributeValue(null, "null") != null ? null : xp.nextText());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (accountName == null) {
			message = ContextManager.getString(R.string.import_account_no_acc);
			return false;
		}
		if (!accountName.equals(account)) {
			message = ContextManager.getString(R.string.import_account_mismatch);
			return false;
		}

		db.beginTransaction();
		try {
			for (String table : DataXmlExporter.TABLES)
				db.delete(table, null, null);
			for (int i = 0; i < rows.size(); i++)
				db.insertOrThrow(tables.get(i), null, rows.get(i));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * The reason of the last failed import, or null.
	 */
	public String getMessage() {
		return message;
	}
}
