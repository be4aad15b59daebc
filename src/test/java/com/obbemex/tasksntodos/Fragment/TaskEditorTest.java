/*
 * Tests the full task editor, the fragment tagged "AT", opened from the add button or from a row's
 * quick action: filling every field and saving, the refusals of the date and reminder dialogs,
 * editing, moving and deleting, voice input, and in the full build photo attachment and the links
 * found in the notes. Static helpers launch the app past its first run, tap views and dialogs,
 * find a row by its task title, keep the looper running while work from other threads posts back,
 * and set up a fake gallery. Saved tasks are read straight from CloudTask.dh with tasksOf and
 * compared with what the screen shows.
 */
package com.obbemex.tasksntodos.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.UI.CustomDatePicker;
import com.obbemex.tasksntodos.Util.ContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {

	/**
	 * Launches the app and clicks through the first run (sync disabled): the starter lists. Only
	 * the lite build then shows its limitation screen and what's new.
	 */
	public static Activity start() throws Exception {
		Activity a = Host.launch().get();
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE };
		// The trial build answers all four first-run dialogs, any other build only the first two;
		// copyOf trims the button list to that count.
		for (int b : Arrays.copyOf(buttons, Options.VERSION_TYPE == Options.VERSION_TRIAL ? 4 : 2)) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(b).performClick();
			Host.idle();
		}
		return a;
	}

	public static void click(View root, int id) {
		// Idling after the click lets the work it posts, such as showing a dialog, run before the
		// caller looks for it.
		root.findViewById(id).performClick();
		Host.idle();
	}

	public static View dialog() {
		// The decor view of the latest dialog lets its views be found by id.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	public static View editor(Activity a) {
		// Throws a NullPointerException when no editor fragment has been added, because the lookup
		// by tag then gives null.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("AT").getView();
	}

	/** Lets the looper run until c holds (work handed to other threads posts back later). */
	public static void waitFor(Callable<Boolean> c) throws Exception {
		// Gives up after 300 rounds of 10 ms, about three seconds, without failing, so the caller
		// must assert the condition itself afterwards.
		for (int i = 0; i < 300 && !c.call(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
	}

	static View addOn(Activity a, int lid) {
		// The list is switched first so the editor opens with that list selected.
		ContextManager.getTaskFragment().switchList(lid);
		Host.idle();
		click(a.getWindow().getDecorView(), R.id.iAdd);
		return editor(a);
	}

	/** Taps the row of the shown list holding title, then the quick action at pos. */
	public static void quickAction(Activity a, String title, int pos) {
		// Tapping the row opens the quick-action bar as a popup; its actions are the children of
		// the first child of the popup's content.
		tap(a.getWindow().getDecorView(), title);
		ViewGroup grid = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(0);
		grid.getChildAt(pos).performClick();
		Host.idle();
	}

	private static boolean tap(View v, String title) {
		// Only ListViews on screen are searched, so rows of pages out of sight are skipped; the
		// search is depth-first and stops at the first row whose title matches.
		if (v instanceof ListView && v.isShown()) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getCount(); i++)
				if (lv.getItemAtPosition(i) instanceof CTask && ((CTask) lv.getItemAtPosition(i)).getTask().title.equals(title)) {
					// The row view is built fresh from the adapter because the matching item may
					// not be laid out.
					lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
					Host.idle();
					return true;
				}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), title)) return true;
		return false;
	}

	static List<CTask> tasksOf(int lid) {
		// The current Options.criteria applies, so an active filter or sort also shapes this list.
		return CloudTask.dh.getTaskByCriteria(Options.criteria, lid);
	}

	/** The device's gallery: a picture at path, and a media provider that answers its uri. */
	public static Uri gallery(final String path) throws Exception {
		// Writes a real 300 by 200 JPEG at path, then registers a provider for the "media"
		// authority that answers every query with one row whose first value is that path.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(p);
				// The row has three values, so a query must ask for exactly three columns, or
				// MatrixCursor throws.
				c.addRow(new Object[] { path, 1, 0 });
				return c;
			}
			public String getType(Uri u) { return "image/jpeg"; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// The returned uri uses the authority registered above, so the app's query reaches the
		// fake provider.
		return Uri.parse("content://media/external/images/media/1");
	}

	@Test
	public void addWithEveryFieldShowsInItsListAndSetsTheAlarm() throws Exception {
		Activity a = start();
		List<CTaskList> lists = CloudTask.dh.getAllList();
		View e = addOn(a, lists.get(0).id);
		assertFalse(e.findViewById(R.id.ibAttachPic).isShown());      // photos: full version only
		click(e, R.id.container_reminder);
		// A reminder cannot be set before a due date exists, so the first tap only shows this
		// toast.
		assertEquals(a.getString(R.string.err_msg_alarm_no_due_date), ShadowToast.getTextOfLatestToast());

		((EditText) e.findViewById(R.id.etTitle)).setText("Buy milk");
		((EditText) e.findViewById(R.id.etNote)).setText("two litres");
		click(e, R.id.container_date);
		click(dialog(), R.id.btnTomorrow);
		click(e, R.id.container_reminder);
		click(dialog(), R.id.btnSet);                                  // the due day at 12:00
		click(e, R.id.container_repeat);
		click(dialog(), R.id.rbRepeat);
		((Spinner) dialog().findViewById(R.id.repeatInterval)).setSelection(1);
		Host.idle();
		click(dialog(), R.id.btnSet);
		click(e, R.id.container_priority);
		((Spinner) e.findViewById(R.id.spPriority2)).setSelection(3);
		((Spinner) e.findViewById(R.id.spTasklist)).setSelection(1);
		Host.idle();
		String form = Host.screenText(a);
		assertTrue(form, form.contains("12:00 PM") && form.contains("Every 1 weeks") && form.contains("High") && form.contains("Work"));
		click(e, R.id.btnSave);

		CTask t = tasksOf(lists.get(1).id).get(0);
		assertEquals("Buy milk", t.getTask().title);
		assertEquals("two litres", t.getTask().notes);
		assertTrue(t.priority);
		assertEquals(3, t.priLvl);
		assertEquals(1, t.repeat_unit);
		assertEquals(1, t.repeat_flag);                                // weeks
		// Worked out: 11 × 3,600,000 + 59 × 60,000 = 39,600,000 + 3,540,000 = 43,140,000 ms.
		assertEquals(11 * 3600000L + 59 * 60000L, t.reminderOffset);  // 12:00 is 11:59 before the day's default
		// The reminder time is derived from the task's default reminder minus the offset, and the
		// alarm manager must hold an alarm for the same millisecond.
		assertEquals(t.getDefaultReminderInMillis() - t.reminderOffset, t.reminderTime);
		assertEquals(t.reminderTime, shadowOf((AlarmManager) a.getSystemService(Activity.ALARM_SERVICE))
				.getNextScheduledAlarm().getTriggerAtMs());
		ContextManager.getTaskFragment().switchList(lists.get(1).id);
		Host.idle();
		assertTrue(Host.screenText(a).contains("Buy milk"));
	}

	@Test
	public void theDatePickerReportsTheDayPicked() throws Exception {
		final List<java.util.Date> picked = new ArrayList<java.util.Date>();
		// The picker is shown over a plain activity, without launching the app.
		CustomDatePicker p = new CustomDatePicker(Robolectric.buildActivity(Activity.class).setup().get(), null);
		p.setDialogResult(new CustomDatePicker.OnMyDialogResult() {
			public void finish(java.util.Date d) { picked.add(d); }
		});
		p.show();
		((DatePicker) p.findViewById(R.id.dp)).updateDate(2024, 4, 10);
		click(p.getWindow().getDecorView(), R.id.btnSet);
		// The old Date constructor counts years from 1900 and months from 0, so (124, 4, 10) is
		// the same day that updateDate set, at midnight.
		assertEquals(Arrays.asList(new java.util.Date(124, 4, 10)), picked);
	}

	@Test
	public void clearingTheDueDateDropsReminderAndRepeatAndAPastReminderIsRefused() throws Exception {
		Activity a = start();
		View e = addOn(a, CloudTask.dh.getAllList().get(0).id);
		click(e, R.id.container_date);
		click(dialog(), R.id.btnTomorrow);
		click(e, R.id.container_reminder);
		DatePicker dp = (DatePicker) dialog().findViewById(R.id.dpDate);
		// The picker opens on the due day, tomorrow; its values are kept so they can be restored
		// after the refused date.
		int y = dp.getYear(), m = dp.getMonth(), d = dp.getDayOfMonth();
		// A day in 2000 lies in the past: btnSet shows the failure toast and the dialog stays
		// open.
		dp.updateDate(2000, 0, 1);
		click(dialog(), R.id.btnSet);
		assertEquals(a.getString(R.string.err_msg_alarm_failure), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		dp.updateDate(y, m, d);
		click(dialog(), R.id.btnSet);
		click(e, R.id.container_repeat);
		click(dialog(), R.id.rbRepeat);
		click(dialog(), R.id.btnSet);
		// Once the reminder and repeat are set, the "no reminder" label is gone from the screen.
		assertFalse(Host.screenText(a).contains(a.getString(R.string.task_no_reminder)));

		click(e, R.id.container_date);
		// Removing the due date also resets the reminder and repeat labels, which the combined
		// check below requires.
		click(dialog(), R.id.btnNone);
		String form = Host.screenText(a);
		assertTrue(form, form.contains(a.getString(R.string.task_no_due_date)) && form.contains(a.getString(R.string.task_no_reminder))
				&& form.contains(a.getString(R.string.task_no_repeat)));
	}

	@Test
	public void editFillsTheFormSavesMovesAndDeletes() throws Exception {
		final Activity a = start();
		List<CTaskList> lists = CloudTask.dh.getAllList();
		ContextManager.getTaskFragment().switchList(lists.get(0).id);
		Host.idle();
		// The first list's first task is the starter task the first run creates.
		CTask t = tasksOf(lists.get(0).id).get(0);
		// Action 0 of the quick-action bar opens the editor on that task.
		quickAction(a, t.getTask().title, 0);
		View e = editor(a);
		String form = Host.screenText(a);
		assertTrue(form, form.contains(a.getString(R.string.edit_task)) && form.contains(t.getTask().title)
				&& form.contains(t.getTask().notes) && form.contains(lists.get(0).getTaskList().title));

		((EditText) e.findViewById(R.id.etTitle)).setText("Changed");
		((Spinner) e.findViewById(R.id.spTasklist)).setSelection(2);
		click(e, R.id.btnSave);
		assertTrue(tasksOf(lists.get(0).id).isEmpty());
		assertEquals("Changed", tasksOf(lists.get(2).id).get(0).getTask().title);
		final String old = t.getTask().title;
		// The list on screen refreshes from background work, so the test waits until the old title
		// is gone before asserting.
		waitFor(() -> !Host.screenText(a).contains(old));
		assertFalse(Host.screenText(a).contains(old));

		ContextManager.getTaskFragment().switchList(lists.get(2).id);
		Host.idle();
		quickAction(a, "Changed", 0);
		click(editor(a), R.id.btnDel);
		// Delete first asks for confirmation; the task is removed only after the positive button.
		assertTrue(Host.screenText(a).contains(a.getString(R.string.dialog_confirm_delete_task)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(tasksOf(lists.get(2).id).isEmpty());
		waitFor(() -> !Host.screenText(a).contains("Changed"));
		assertFalse(Host.screenText(a).contains("Changed"));
	}

	@Test
	public void voiceFillsTheFocusedField() throws Exception {
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "com.example.voice";
		recogniser.activityInfo.name = "Recogniser";
		// A resolver for the speech intent is registered before launch, and the mic button is then
		// expected to be shown.
		shadowOf(Host.context().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		Activity a = start();
		View e = addOn(a, CloudTask.dh.getAllList().get(0).id);
		// The note field has focus, so the result has to go there and the title has to stay empty.
		e.findViewById(R.id.etNote).requestFocus();
		assertTrue(e.findViewById(R.id.iSpeech).isShown());
		click(e, R.id.iSpeech);

		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("call the plumber", "fall the plumber"))));
		Host.idle();
		// The first of the two candidates is used with its first letter capitalised: "call the
		// plumber" becomes "Call the plumber".
		assertEquals("Call the plumber", ((EditText) e.findViewById(R.id.etNote)).getText().toString());
		assertEquals("", ((EditText) e.findViewById(R.id.etTitle)).getText().toString());
	}

	@Test
	public void fullVersionAttachesAPhotoAndShowsTheLinksOfTheNotes() throws Exception {
		// Photos are written under external storage, so it is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// VERSION_TYPE is static and shared by every test, so the finally block sets it back to
		// the trial build.
		Options.VERSION_TYPE = Options.VERSION_FULL;
		try {
			Activity a = start();
			int lid = CloudTask.dh.getAllList().get(0).id;
			final View e = addOn(a, lid);
			((EditText) e.findViewById(R.id.etTitle)).setText("Call Bob");
			((EditText) e.findViewById(R.id.etNote)).setText("see example.com, mail bob@example.com, tel 555-123-4567");
			// This provider gives only a display name and no file path, and picking from it must
			// attach nothing.
			ShadowContentResolver.registerProviderInternal("com.example.docs", new ContentProvider() {
				public boolean onCreate() { return true; }
				public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
					MatrixCursor c = new MatrixCursor(new String[] { "_display_name" });   // a document: no file path
					c.addRow(new Object[] { "pic0.jpg" });
					return c;
				}
				public String getType(Uri u) { return "image/jpeg"; }
				public Uri insert(Uri u, ContentValues v) { return null; }
				public int delete(Uri u, String s, String[] a) { return 0; }
				public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
			});
			click(e, R.id.ibAttachPic);
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.docs/document/1")));
			Host.idle();
			// No thumbnail was added for the uri without a file path.
			assertEquals(0, ((ViewGroup) e.findViewById(R.id.container_photo)).getChildCount());
			click(e, R.id.ibAttachPic);
			pick = shadowOf(a).getNextStartedActivityForResult().intent;
			// The second pick is also a GET_CONTENT request, now answered with the fake gallery's
			// uri.
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(gallery(Environment.getExternalStorageDirectory() + "/DCIM/pic1.jpg")));
			Host.idle();
			assertTrue(Host.screenText(a).contains(a.getString(R.string.photos_attachment, 1)));
			ImageView thumb = (ImageView) ((ViewGroup) e.findViewById(R.id.container_photo)).getChildAt(0).findViewById(R.id.pic);
			// From the 300 by 200 picture the thumbnail comes out 128 pixels wide.
			assertEquals(128, thumb.getDrawable().getIntrinsicWidth());
			click(e, R.id.btnSave);

			CTask t = null;
			// The matching task is reloaded by its local id, and the photos are checked on that
			// copy.
			for (CTask c : tasksOf(lid)) if (c.getTask().title.equals("Call Bob")) t = CloudTask.dh.getCTaskByLocalId((int) c.id);
			// The stored name is the task id, an underscore and the file's name: a task with id 5
			// would hold "5_pic1.jpg".
			assertEquals(Arrays.asList(t.id + "_pic1.jpg"), t.photos);
			// The picture is kept twice under the TNT folder, once in IMAGES and once in
			// THUMBNAILS, under the same name.
			assertTrue(new File(Environment.getExternalStorageDirectory() + "/TNT/IMAGES/" + t.photos.get(0)).exists());
			assertTrue(new File(Environment.getExternalStorageDirectory() + "/TNT/THUMBNAILS/" + t.photos.get(0)).exists());

			quickAction(a, "Call Bob", 0);
			final View ed = editor(a);
			// The editor loads the photos after it opens, so the test waits for the first
			// thumbnail.
			waitFor(() -> ((ViewGroup) ed.findViewById(R.id.container_photo)).getChildCount() > 0);
			assertTrue(Host.screenText(a).contains(a.getString(R.string.photos_attachment, 1)));
			assertTrue(ed.findViewById(R.id.linkUrl).isShown() && ed.findViewById(R.id.linkMail).isShown() && ed.findViewById(R.id.linkPhone).isShown());
			click(ed, R.id.linkMail);
			View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			// The first entry in the mail link's popup is the mailto uri, followed by a newline.
			assertEquals("mailto:bob@example.com\n", ((android.widget.TextView) ((ViewGroup) ((ViewGroup) popup).getChildAt(0)).getChildAt(0)).getText().toString());

			((Spinner) ed.findViewById(R.id.spTasklist)).setSelection(2);   // moved: the copy keeps the photo's files
			click(ed, R.id.btnSave);
			CTask moved = CloudTask.dh.getCTaskByLocalId((int) tasksOf(CloudTask.dh.getAllList().get(2).id).get(0).id);
			// The moved task keeps the same photo names, and the image file is still in place.
			assertEquals(t.photos, moved.photos);
			assertTrue(new File(Environment.getExternalStorageDirectory() + "/TNT/IMAGES/" + t.photos.get(0)).exists());
		} finally {
			Options.VERSION_TYPE = Options.VERSION_TRIAL;
		}
	}
}
