/*
 * Writes every table in TABLES, in that order, into one XML backup file under external storage,
 * tagged with the account it was made for. export opens the file, streams each table through a
 * cursor row by row, and closes both cursor and stream even on failure. getFile is shared with
 * DataXmlImporter, so both sides resolve the same path.
 */
package com.obbemex.tasksntodos.Util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the tables and the account to <external storage>/<folder>/DATA/<name>.xml:
 * <database account="..."><table name="TASK"><row><col name="_id">..</col>..</row>..</table>..
 * A null value is written as <col name=".." null="true"/> (columns with a default would not stay
 * null if it were left out). DataXmlImporter reads it back.
 */
public class DataXmlExporter {

	/**
	 * Order matters: tables are written in this order, and DataXmlImporter clears exactly these
	 * tables before inserting the backup's rows; a table left out here is neither saved nor
	 * cleared.
	 */
	public static final String[] TABLES = { "TASKLIST", "TASK", "PHOTO", "MAP", "SUGGESTION" };

	private SQLiteDatabase db;

	public DataXmlExporter(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Plain string concatenation, so getFile("TNT", "tnt_x") gives <external
	 * storage>/TNT/DATA/tnt_x.xml.
	 */
	public static File getFile(String folder, String name) {
		return new File(Environment.getExternalStorageDirectory() + "/" + folder + "/DATA/" + name + ".xml");
	}

	public void export(String folder, String name, String accountName) throws IOException {
		File file = getFile(folder, name);
		// Creates TNT/DATA when missing; without it, FileOutputStream would throw
		// FileNotFoundException on a first backup.
		file.getParentFile().mkdirs();
		// Truncates any earlier backup at the same path.
		OutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xs = Xml.newSerializer();
			xs.setOutput(out, "UTF-8");
			xs.startDocument("UTF-8", true);
			xs.startTag(null, "database");
			// With no account, the attribute is left out, and DataXmlImporter then refuses the
			// file with its mismatch message.
			if (accountName != null)
				xs.attribute(null, "account", accountName);
			for (String table : TABLES) {
				xs.startTag(null, "table");
				xs.attribute(null, "name", table);
				// All columns and all rows, with no ordering.
				Cursor c = db.query(table, null, null, null, null, null, null);
				try {
					while (c.moveToNext()) {
						xs.startTag(null, "row");
						for (int i = 0; i < c.getColumnCount(); i++) {
							xs.startTag(null, "col");
							xs.attribute(null, "name", c.getColumnName(i));
							if (c.isNull(i))
								xs.attribute(null, "null", "true");
							else
								xs.text(c.getString(i));
							xs.endTag(null, "col");
						}
						xs.endTag(null, "row");
					}
				} finally {
					// Closed in finally, so the cursor is released even when the serializer
					// throws.
					c.close();
				}
				xs.endTag(null, "table");
			}
			xs.endTag(null, "database");
			xs.endDocument();
		} finally {
			out.close();
		}
	}
}
