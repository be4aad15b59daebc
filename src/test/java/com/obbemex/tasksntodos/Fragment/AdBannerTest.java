/*
 * Checks that on a started lite build the main layout ends with a visible ad banner of nonzero
 * height, that the banner reaches the layout's bottom edge, and that the page pager is shown above
 * it without overlapping it.
 */
package com.obbemex.tasksntodos.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.UpgradeHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	@Test
	public void liteBuildShowsTheBannerAtTheBottomBelowThePages() throws Exception {
		Activity a = UpgradeHelperTest.start();
		ViewGroup main = (ViewGroup) a.findViewById(R.id.mainLayout);
		// The banner is taken as the last child of the main layout, so any view added after it
		// would make the instanceof check fail.
		View ad = main.getChildAt(main.getChildCount() - 1);
		View pages = a.findViewById(R.id.vp);
		assertTrue(ad instanceof AdView);
		assertTrue(ad.isShown() && ad.getHeight() > 0);
		// Equal values mean the banner's bottom edge is the layout's bottom edge, with nothing
		// laid out under it.
		assertEquals(main.getHeight(), ad.getBottom());
		assertTrue(pages.isShown() && pages.getHeight() > 0 && pages.getBottom() <= ad.getTop());
	}
}
