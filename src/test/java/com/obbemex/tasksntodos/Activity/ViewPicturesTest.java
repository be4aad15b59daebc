/*
 * Walks the photo screen of a task in the full build. It is opened from the task's quick action,
 * then rejects a pick that has no media row and refuses a duplicate pick, and the photo is then
 * viewed and deleted. Along the way it checks that stored files stay while another task still
 * names them. choose taps the first grid cell, then a row of the action dialog that cell opens,
 * idling after each. The finally block restores the trial build even when an assertion fails.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.obbemex.tasksntodos.Fragment.TaskEditorTest;
import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.ContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewPicturesTest {

	static void choose(GridView g, int action) {
		// The cell view is built from the adapter because the grid has no laid-out children here;
		// row 0 is View and row 1 is Delete, as the call sites note.
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, action, action);
		Host.idle();
	}

	@Test
	public void fullVersionAddsViewsAndDeletesPhotos() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Options.VERSION_TYPE = Options.VERSION_FULL;
		try {
			Activity a = TaskEditorTest.start();
			// The edited task is the first one matching Options.criteria on the first list;
			// switching the list screen to it puts the task's row on screen for the quick action.
			int lid = CloudTask.dh.getAllList().get(0).id;
			CTask t = CloudTask.dh.getTaskByCriteria(Options.criteria, lid).get(0);
			ContextManager.getTaskFragment().switchList(lid);
			Host.idle();
			// The quick action chosen here starts the photos screen for a result, and its intent
			// is reused below to open a second screen.
			TaskEditorTest.quickAction(a, t.getTask().title, 9);
			Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
			ViewPictures v = Robolectric.buildActivity(ViewPictures.class, open).setup().get();
			assertTrue(Host.screenText(v).contains(v.getString(R.string.photos_attachment, 0)));

			v.findViewById(R.id.btnSelectPic).performClick();               // a pick that no media row answers
			shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://com.example.docs/document/1")));
			assertEquals(v.getString(R.string.err_msg_missing_picture), ShadowToast.getTextOfLatestToast());

			Uri pic = TaskEditorTest.gallery(Environment.getExternalStorageDirectory() + "/DCIM/pic2.jpg");
			for (int i = 0; i < 2; i++) {                                // the second pick of it is refused
				v.findViewById(R.id.btnSelectPic).performClick();
				Intent pick = shadowOf(v).getNextStartedActivityForResult().intent;
				assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
				shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pic));
				Host.idle();
			}
			assertEquals(v.getString(R.string.err_msg_picture_exist), ShadowToast.getTextOfLatestToast());
			// A stored name is the task's local id, an underscore and the picked file's name;
			// after the refused second pick, the task names that file once.
			String name = t.id + "_pic2.jpg";
			assertEquals(Arrays.asList(name), CloudTask.dh.getCTaskByLocalId((int) t.id).photos);
			GridView g = (GridView) v.findViewById(R.id.gvPics);
			assertTrue(Host.screenText(v).contains(v.getString(R.string.photos_attachment, 1)) && g.isShown());
			assertTrue(new File(ViewPictures.getThumbnailsPath() + name).exists());
			// The clone keeps the photo list, so once added, two tasks name the same file, and
			// marking the copy deleted must leave the file in place.
			CTask copy = CloudTask.dh.getCTaskByLocalId((int) t.id).clone();   // a copy shares the photo
			CloudTask.dh.addTask(copy);
			copy.getTask().deleted = true;                                     // deleting the copy keeps it
			CloudTask.dh.updateTask(copy);
			assertTrue(new File(ViewPictures.getPicturePath() + name).exists());

			choose(g, 0);                                                 // View
			Intent view = shadowOf(v).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(ViewPictures.getPicturePath() + name, view.getData().getPath());
			copy = CloudTask.dh.getCTaskByLocalId((int) t.id);           // another copy names the same photo
			copy.getTask().id = null;
			CloudTask.dh.addTask(copy);
			choose(g, 1);                                                 // Delete: the copy keeps the files
			assertTrue(CloudTask.dh.getCTaskByLocalId((int) t.id).photos.isEmpty());
			assertFalse(g.isShown());
			assertTrue(new File(ViewPictures.getPicturePath() + name).exists());
			// Opening a screen for the remaining copy and deleting there removes the last
			// reference, so this time the picture file goes too.
			ViewPictures vc = Robolectric.buildActivity(ViewPictures.class, new Intent(open).putExtra("_id", copy.id)).setup().get();
			choose((GridView) vc.findViewById(R.id.gvPics), 1);
			assertFalse(new File(ViewPictures.getPicturePath() + name).exists());

			v.onBackPressed();
			// Back returns the task's list id in the result intent; a screen opened with no task
			// extra finishes at once.
			assertEquals(lid, shadowOf(v).getResultIntent().getIntExtra("list_id", -1));
			assertTrue(Robolectric.buildActivity(ViewPictures.class).setup().get().isFinishing()); // no task
		} finally {
			Options.VERSION_TYPE = Options.VERSION_TRIAL;
		}
	}
}
