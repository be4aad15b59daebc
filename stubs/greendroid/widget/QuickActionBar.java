/*
 * Stand-in for GreenDroid's QuickActionBar (outside UI library, not served by a registry):
 * the actions in one scrolling row.
 */
package greendroid.widget;

import android.content.Context;

public class QuickActionBar extends QuickActionWidget {

	public QuickActionBar(Context context) {
		super(context, 0);
	}
}
