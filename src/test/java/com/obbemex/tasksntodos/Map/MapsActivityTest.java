/*
 * Drives the map screen end to end under Robolectric, with DeviceGeocoder standing in for the
 * platform geocoder so that searches and reverse lookups give fixed answers. The list screen opens
 * MapsActivity through a quick action, the test builds that activity from the captured intent, and
 * back hands its result to the list screen, so each open must be followed by its own back. The one
 * test sets a place by search, moves it with a double tap, views it from the editor, saves it
 * again unchanged, and finally deletes it, checking the stored MapItem after each step.
 */
package com.obbemex.tasksntodos.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.obbemex.tasksntodos.Activity.CloudTask;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsActivityTest.DeviceGeocoder.class)
public class MapsActivityTest {

	/** The device's geocoder service: a name search finds Baker Street; any point is "Near lat,lon". */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Builds a one-line Address in the default locale carrying the given coordinates.
		 */
		static Address address(String line, double lat, double lon) {
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, line);
			a.setLatitude(lat);
			a.setLongitude(lon);
			return a;
		}

		/**
		 * Reverse lookup always gives one address; Locale.US keeps the decimal point a dot in any
		 * default locale, so 51.5237,-0.1585 becomes "Near 51.52,-0.16".
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return Arrays.asList(address(String.format(Locale.US, "Near %.2f,%.2f", lat, lon), lat, lon));
		}

		/**
		 * Ignores the query and the limit, so any text typed in the search field leads to the same
		 * single result.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return Arrays.asList(address("221B Baker Street", 51.5237, -0.1585));
		}
	}

	/**
	 * Two tap pairs 150 ms apart, each up 50 ms after its down, form a double tap 40 px right of
	 * the centre; on a 480-px-wide view that is x = 280.
	 */
	static void doubleTap(View map) {
		long t = SystemClock.uptimeMillis();
		int x = map.getWidth() / 2 + 40, y = map.getHeight() / 2;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Shared by open and back: back delivers its result against this intent, so it must come from
	 * the matching open.
	 */
	static Intent opened;

	static MapsActivity open(Activity a, String title) {
		// Quick action 10 on the titled task has to start an activity for result, since the next
		// line reads that started intent.
		TaskEditorTest.quickAction(a, title, 10);
		opened = shadowOf(a).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MapsActivity.class, opened).setup().get();
	}

	/** The map screen ends: its result goes back to the list screen. */
	static void back(Activity a, MapsActivity m) {
		assertTrue(m.isFinishing());
		// Passing the same intent lets the list screen match the result to its request.
		shadowOf(a).receiveResult(opened, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		Host.idle();
	}

	/**
	 * Shows the first list in the task fragment before querying it with the app's own criteria, so
	 * the returned task is the first one that list holds.
	 */
	public static CTask firstTask() {
		int lid = CloudTask.dh.getAllList().get(0).id;
		ContextManager.getTaskFragment().switchList(lid);
		Host.idle();
		return CloudTask.dh.getTaskByCriteria(Options.criteria, lid).get(0);
	}

	@Test
	public void fullVersionSetsAPlaceBySearchOrDoubleTapThenViewsAndDeletesIt() throws Exception {
		// VERSION_TYPE is static, so the finally block resets it even when an assertion fails.
		Options.VERSION_TYPE = Options.VERSION_FULL;
		try {
			final Activity a = TaskEditorTest.start();
			CTask t = firstTask();
			String title = t.getTask().title;
			MapsActivity m = open(a, title);
			// No location fix is available under Robolectric, so the screen reports the service as
			// unavailable as soon as it opens.
			assertEquals(m.getString(R.string.map_location_service_not_avail), ShadowToast.getTextOfLatestToast());
			m.findViewById(R.id.btnSave).performClick();                 // no fix, no address: nothing to save
			assertEquals(m.getString(R.string.map_location_not_selected), ShadowToast.getTextOfLatestToast());
			assertFalse(m.isFinishing());
			final AutoCompleteTextView search = (AutoCompleteTextView) m.findViewById(R.id.actvAdd);
			search.requestFocus();
			search.setText("Baker");
			// The suggestion list fills asynchronously from the geocoder, so the test waits until
			// it has an entry.
			TaskEditorTest.waitFor(() -> search.getAdapter().getCount() > 0);
			search.showDropDown();                                        // as the focused window shows it
			Host.idle();
			search.setListSelection(0);
			search.performCompletion();
			assertEquals("221B Baker Street", search.getText().toString());
			m.findViewById(R.id.btnSave).performClick();
			back(a, m);
			// Latitude is stored as an integer in millionths of a degree: 51.5237 × 1,000,000 =
			// 51,523,700.
			assertEquals(51523700, CloudTask.dh.getMapForId(t.id).getLatitude());

			m = open(a, title);                                           // the pin moved by a double tap
			final AutoCompleteTextView search2 = (AutoCompleteTextView) m.findViewById(R.id.actvAdd);
			doubleTap(m.findViewById(R.id.mapView));
			// Right after the tap the field still holds the saved address; the reverse lookup only
			// replaces it later, hence the wait.
			assertEquals("221B Baker Street", search2.getText().toString()); // the saved address
			TaskEditorTest.waitFor(() -> search2.getText().toString().startsWith("Near"));
			// The prefix check keeps the rounded latitude and only the first digit of the
			// longitude, which the 40-px offset changes by an amount that depends on the map's
			// scale.
			assertTrue(search2.getText().toString(), search2.getText().toString().startsWith("Near 51.52,-0.1"));
			m.findViewById(R.id.btnSave).performClick();
			back(a, m);
			MapItem place = CloudTask.dh.getMapForId(t.id);
			assertEquals(search2.getText().toString(), place.getAddress());

			TaskEditorTest.quickAction(a, title, 0);                      // the editor shows it and opens it to view
			View e = TaskEditorTest.editor(a);
			assertTrue(Host.screenText(a).contains(place.getAddress()));
			e.findViewById(R.id.tvMapAddress).performClick();
			Intent view = shadowOf(a).getNextStartedActivity();
			// The view intent carries the same integer latitude that was stored.
			assertEquals(place.getLatitude(), view.getIntExtra(MapsActivity.LATITUDE, 0));
			MapsActivity v = Robolectric.buildActivity(MapsActivity.class, view).setup().get();
			// Opened to view, the map screen hides its search bar.
			assertFalse(v.findViewById(R.id.llSearchContainer).isShown());
			TaskEditorTest.click(e, R.id.btnCancel);

			m = open(a, title);                                           // saved again unchanged: the address stays
			m.findViewById(R.id.btnSave).performClick();
			back(a, m);
			assertEquals(place.getAddress(), CloudTask.dh.getMapForId(t.id).getAddress());

			m = open(a, title);
			shadowOf(m).clickMenuItem(R.id.mDelete);
			back(a, m);
			// The delete menu item removes the task's map row altogether.
			assertNull(CloudTask.dh.getMapForId(t.id));
		} finally {
			Options.VERSION_TYPE = Options.VERSION_TRIAL;
		}
	}
}
