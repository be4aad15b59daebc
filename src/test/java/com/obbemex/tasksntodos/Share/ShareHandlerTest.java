/*
 * Robolectric tests of the task editor's share action and of the actions held back in the lite
 * build. With the static Options.VERSION_TYPE set to full, a task is given a place and a photo
 * file, then shared. The test checks the wrapped ACTION_SEND_MULTIPLE intent for the title, notes,
 * due date, a maps link and the photo's Uri. With the default version, actions 9, 10 and 11 show
 * the upgrade message and start nothing.
 */
package com.obbemex.tasksntodos.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Fragment.TaskEditorTest;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Map.MapsActivityTest;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.ContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareHandlerTest {

	@Test
	public void fullVersionSharesTitleNotesDuePlaceAndPhotos() throws Exception {
		Options.VERSION_TYPE = Options.VERSION_FULL;
		// The finally block puts the static version flag back to trial, so tests that run later in
		// the same JVM see the lite behaviour.
		try {
			Activity a = TaskEditorTest.start();
			CTask t = MapsActivityTest.firstTask();
			// The coordinates are in millionths of a degree: 51500000 and -120000 become the
			// 51.5,-0.12 that the maps link below expects.
			CloudTask.dh.addMap(t.id, 51500000, -120000, "London");
			File photo = new File(Environment.getExternalStorageDirectory() + "/TNT/IMAGES/" + t.id + "_p.jpg");
			photo.getParentFile().mkdirs();
			// The file is created empty so that it exists on disk and its Uri can be compared with
			// the shared stream.
			photo.createNewFile();
			CloudTask.dh.addPhotos(t.id, photo.getName());
			// Reloads the task's list view by its list id, then idles the looper so the added
			// place and photo are in place before the action runs.
			ContextManager.getTaskFragment().reloadViewAt2(t.lid);
			Host.idle();

			// Action 11 is the twelfth quick-action entry, Share in the grid order that
			// TaskActionsTest asserts.
			TaskEditorTest.quickAction(a, t.getTask().title, 11);
			// The started activity is a chooser, and the real send intent travels inside it as
			// EXTRA_INTENT.
			Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
			String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
			assertTrue(text, text.startsWith("To-do: " + t.getTask().title) && text.contains(t.getTask().notes)
					&& text.contains("Due date: " + new java.text.SimpleDateFormat("EEE, d MMM yyyy").format(t.getDueDate()))
					&& text.contains("Place: http://maps.google.com/maps?q=51.5,-0.12"));
			ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(Uri.fromFile(photo), streams.get(0));
		} finally {
			Options.VERSION_TYPE = Options.VERSION_TRIAL;
		}
	}

	@Test
	public void liteBuildOffersTheUpgradeForPhotosPlaceAndShare() throws Exception {
		Activity a = TaskEditorTest.start();
		String title = MapsActivityTest.firstTask().getTask().title;
		// Indices 9, 10 and 11 are the photos, place and share entries of the quick-action grid.
		// Each one must show the upgrade text.
		for (int action : new int[] { 9, 10, 11 }) {
			TaskEditorTest.quickAction(a, title, action);
			assertTrue(Host.screenText(a).contains(a.getString(R.string.err_msg_pro_upgrade_message)));
			// Proves that the blocked action launched nothing.
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}
}
