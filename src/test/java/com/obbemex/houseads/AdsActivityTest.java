/*
 * Checks the exit path of the main activity. The first Back press stays in the app, and the second
 * finishes it and starts AdsActivity. That screen is then built from the recorded intent, and its
 * buttons are found by their visible text: remove-ads must lead to the upgrade prompt without
 * closing, and exit must finish it.
 */
package com.obbemex.houseads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.UpgradeHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {

	/**
	 * Depth-first search for the first TextView, buttons included, whose text matches exactly.
	 * Returns null when none does.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void backFromSummaryOpensExitScreenWhoseButtonsExitOrUpgrade() throws Exception {
		Activity main = UpgradeHelperTest.start();
		main.onBackPressed();      // from the "All" page to the summary
		Host.idle();
		// The first Back press must start nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		Host.idle();
		assertTrue(main.isFinishing());

		// Consumes the intent recorded by the second Back press and runs AdsActivity through its
		// full setup lifecycle.
		Activity ads = Robolectric.buildActivity(AdsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View root = ads.findViewById(android.R.id.content);
		View title = withText(root, main.getString(R.string.app_name));
		assertTrue(title != null && title.isShown());
		withText(root, main.getString(R.string.remove_ads)).performClick();
		Host.idle();
		UpgradeHelperTest.acceptAndCheckStorePage(main.getString(R.string.ads_upgrade));
		// Declining or accepting the upgrade leaves the ads screen open until exit is tapped.
		assertFalse(ads.isFinishing());
		withText(root, main.getString(R.string.exit)).performClick();
		assertTrue(ads.isFinishing());
	}
}
