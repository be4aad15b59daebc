/*
 * Stand-in for GreenDroid's QuickActionGrid (outside UI library, not served by a registry):
 * the actions in a grid of three columns.
 */
package greendroid.widget;

import android.content.Context;

public class QuickActionGrid extends QuickActionWidget {

	public QuickActionGrid(Context context) {
		super(context, 3);
	}
}
