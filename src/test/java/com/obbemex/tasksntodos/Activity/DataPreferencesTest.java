/*
 * Checks backup and restore from the data settings screen against the live database. Every test
 * starts the app with starter lists plus a nested task carrying a photo and a place. The first
 * test backs up, wipes every table, restores, and compares all rows, ids included, with the
 * earlier snapshot and the screen text. The second test shows that a restore is refused, leaving
 * the tables as they are, when the backup was made for another account or no account is signed in.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Map.MapItem;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DataXmlExporter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataPreferencesTest {

	Activity app;

	@Before
	public void startWithData() throws Exception {
		// So run() returns only after the backup or restore, and its toast, have finished.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the backup's worker runs at once
		app = DefaultPreferencesTest.start().get();
		makeData();
	}

	/** The starter lists, plus a task in Work with a sub-task that has a photo and a place. */
	public static void makeData() {
		ContextManager.getTaskFragment().createBogusTasklist();
		// The second list created by createBogusTasklist is the one the tasks are added to.
		int work = CloudTask.dh.getAllList().get(1).id;
		long parent = CloudTask.dh.addTask(task("Report", work, null));
		CTask child = task("Charts", work, new MapItem(52370000, 4890000, "Dam, Amsterdam"));
		child.photos.add("/TNT/IMAGES/chart.jpg");
		// Adds the child, then nests it under the parent at position 0, giving the backup a parent
		// link to keep.
		CloudTask.dh.updatePosition(CloudTask.dh.addTask(child), parent, 0);
		ContextManager.getTaskFragment().reload();
		// Reloads and idles so the screen shows the new tasks before a test takes its text.
		Host.idle();
	}

	/**
	 * A new task with the needs-action status, in list lid, with place as its map item, which may
	 * be null.
	 */
	static CTask task(String title, int lid, MapItem place) {
		CTask c = new CTask();
		c.setTask(new Task());
		c.getTask().title = title;
		c.getTask().status = CTask.CONST_NEEDSACTION;
		c.lid = lid;
		c.map = place;
		return c;
	}

	/**
	 * Sets the signed-in account. Passing null removes the key, as SharedPreferences does for null
	 * strings, which leaves no account.
	 */
	public static void account(String name) {
		Host.context().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("accountName", name).commit();
	}

	/**
	 * Runs the whole create-start-resume setup, then idles. A null intent still builds the screen.
	 */
	static DataPreferences open(Intent i) {
		DataPreferences p = Robolectric.buildActivity(DataPreferences.class, i).setup().get();
		Host.idle();
		return p;
	}

	/** Taps the item on the backup screen and confirms. */
	static void run(DataPreferences p, String key) {
		DefaultPreferencesTest.click(p, key);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * Snapshot of every row of every backed-up table, in TABLES order. Equality compares all
	 * columns, _id and link columns included.
	 */
	static List<ContentValues> rows() {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (String table : DataXmlExporter.TABLES) {
			Cursor c = CloudTask.dh.getDb().query(table, null, null, null, null, null, null);
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				rows.add(cv);
			}
			c.close();
		}
		return rows;
	}

	@After
	public void liteAgain() {
		// Options is static and shared across tests, so the full build set in the first test must
		// not leak into later ones.
		Options.VERSION_TYPE = Options.VERSION_TRIAL;
	}

	@Test
	public void backupWritesEverythingAndRestoreBringsItBackIntoAnEmptiedApp() throws Exception {
		account(Host.ACCOUNT);
		List<ContentValues> before = rows();
		String screen = Host.screenText(app);
		// The rest of this test runs as the full build.
		Options.VERSION_TYPE = Options.VERSION_FULL;
		DefaultPreferences settings = DefaultPreferencesTest.openSettings(app);
		DefaultPreferencesTest.click(settings, "mDatabase");
		DataPreferences p = open(shadowOf(settings).getNextStartedActivityForResult().intent);

		run(p, "mBackup");
		assertEquals(app.getString(R.string.prefs_database_backup_success), ShadowToast.getTextOfLatestToast());
		// The backup file, resolved through getFile as on the writing side.
		String xml = FileUtils.readFileToString(DataXmlExporter.getFile("TNT", "tnt_"), "UTF-8");
		// The file's text is the failure message. The check confirms the account, the photo path
		// and the place text all reached the file.
		assertTrue(xml, xml.contains("account=\"" + Host.ACCOUNT + "\"") && xml.contains("chart.jpg") && xml.contains("Dam, Amsterdam"));

		// Empties every table directly, so only the restore can bring the rows back.
		SQLiteDatabase db = CloudTask.dh.getDb();
		for (String table : DataXmlExporter.TABLES)
			db.delete(table, null, null);
		ContextManager.getTaskFragment().reload();
		Host.idle();
		// Proves the wipe reached the screen, so the final comparison shows the restore and not
		// stale views.
		assertNotEquals(screen, Host.screenText(app));
		run(p, "mRestore");
		assertEquals(app.getString(R.string.prefs_database_restore_success), ShadowToast.getTextOfLatestToast());
		// The restored rows must match the snapshot column for column, ids and links included.
		assertEquals(before, rows());
		p.onBackPressed();                                // the result goes with finish()
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		// back through the settings screen: the lists show as they were
		shadowOf(app).receiveResult(new Intent(app, DefaultPreferences.class), Activity.RESULT_OK, null);
		// Lets the reload triggered by the settings result finish before the screen text is
		// compared.
		Host.idle();
		assertEquals(screen, Host.screenText(app));
	}

	@Test
	public void restoreIsRefusedForAnotherAccountAndWithoutOne() throws Exception {
		// The backup is made under another account.
		account("other@gmail.com");
		run(open(null), "mBackup");
		// Changes the data after the backup, so an accepted restore would show up as a difference
		// from now.
		CloudTask.dh.deleteTasklist(1);
		List<ContentValues> now = rows();

		account(Host.ACCOUNT);
		run(open(null), "mRestore");
		// The mismatch toast appears, followed by the general failure toast as the last one.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.import_account_mismatch)));
		assertEquals(app.getString(R.string.prefs_database_restore_fail), ShadowToast.getTextOfLatestToast());
		// The refused restore leaves the tables exactly as they were.
		assertEquals(now, rows());

		account(null);
		int toasts = ShadowToast.shownToastCount();
		run(open(null), "mRestore");
		assertEquals(app.getString(R.string.import_account_no_acc), ShadowToast.getTextOfLatestToast());
		// Without an account, exactly one toast appears, the no-account message, with no separate
		// failure toast after it.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(now, rows());
	}
}
