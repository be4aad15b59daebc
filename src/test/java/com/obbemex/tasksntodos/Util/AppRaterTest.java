/*
 * Runs the app through 25 launches, advancing Robolectric's clock by eight hours after each, so
 * three launches span a day. This checks when the rating and upgrade prompts appear and that the
 * answers stick. The first launch goes through UpgradeHelperTest.start to get past the first-run
 * screens, and each later one goes through Host.launch. Every prompt is recorded as its launch
 * number and title, then answered: the upgrade prompt by its rate button, which must open the
 * store page; the first rating prompt by Remind; and any later one by No.
 */
package com.obbemex.tasksntodos.Util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AppRater reads the clock, so it runs on Robolectric's clock here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obbemex.tasksntodos.Util.AppRater")
public class AppRaterTest {

	@Test
	public void promptsComeAfterTheirLaunchesAndDaysAndRememberLaterAndNo() throws Exception {
		Context c = Host.context();
		String rate = c.getString(R.string.app_rater_rate, c.getString(R.string.app_name));
		String upgrade = c.getString(R.string.upgrade);
		List<String> seen = new ArrayList<String>();
		// Three launches a day: rating due at 7 launches over 3 days, buy reminder at 15 over 7.
		for (int n = 1; n <= 25; n++) {
			if (n == 1) UpgradeHelperTest.start();
			else Host.launch();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Shown dialogs stay in Robolectric's list after closing, so only those still
				// showing count, and having a No button marks a prompt.
				if (!d.isShowing() || d.findViewById(R.id.btnNo) == null) continue;
				String title = ((TextView) d.findViewById(R.id.tvTitle)).getText().toString();
				seen.add(n + " " + title);
				if (title.equals(upgrade)) {
					d.findViewById(R.id.btnRate).performClick();
					assertEquals("market://details?id=com.obbemex.tasksntodos10",
							shadowOf((Application) c).getNextStartedActivity().getDataString());
				} else d.findViewById(seen.size() == 1 ? R.id.btnRemind : R.id.btnNo).performClick();
			}
			ShadowSystemClock.advanceBy(Duration.ofHours(8));
		}
		// "later" at 10 starts the rating count again (due at 20); "no" at 20 ends it.
		assertEquals("[10 " + rate + ", 20 " + rate + ", 22 " + upgrade + "]", seen.toString());
	}
}
