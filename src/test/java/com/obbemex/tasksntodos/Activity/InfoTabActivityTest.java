/*
 * Opens the about entry from settings and checks the info screen it starts. Both that screen and
 * its two tab activities must hide the platform action bar, and the screen's own GD action bar
 * must be gone. Each tab must show its expected label and text. Each tab's activity is built from
 * the intent stored in its spec.
 */
package com.obbemex.tasksntodos.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;

import com.obbemex.tasksntodos.Host;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.UpgradeHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class InfoTabActivityTest {

	@Test
	public void settingsAboutShowsAboutAndLicenseTabsWithActionBarsHidden() throws Exception {
		Activity main = UpgradeHelperTest.start();
		shadowOf(main).clickMenuItem(R.id.setting);
		DefaultPreferences prefs = Robolectric.buildActivity(DefaultPreferences.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Preference about = prefs.findPreference("pAbout");
		// Calls the click listener directly rather than tapping a list row, so the next started
		// activity is the info screen.
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		InfoTabActivity info = Robolectric.buildActivity(InfoTabActivity.class,
				shadowOf(prefs).getNextStartedActivity()).setup().get();
		assertNull(info.getActionBar());
		assertEquals(View.GONE, info.getGDActionBar().getVisibility());

		// Robolectric's TabHost keeps the tabs' specs but cannot embed their activities (a device
		// does): each tab's activity is started here from its spec, as the TabHost would.
		ShadowTabHost tabs = shadowOf(info.getTabHost());
		String[][] expected = { { info.getString(R.string.prefs_about), info.getString(R.string.whats_new_message) },
				{ info.getString(R.string.license), info.getString(R.string.eula_text) } };
		for (String[] tab : expected) {
			// Tabs are looked up by label text, so each expected pair holds a tab's label and a
			// text its screen must contain.
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tab[0]));
			assertEquals(tab[0], spec.getIndicatorLabel());
			Intent i = spec.getContentAsIntent();
			Activity content = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
					.asSubclass(Activity.class), i).setup().get();
			assertNull(content.getActionBar());
			String screen = Host.screenText(content);
			assertTrue(screen, screen.contains(tab[1]));
		}
	}
}
