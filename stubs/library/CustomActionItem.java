/*
 * Stand-in for the outside library's CustomActionItem (not served by a registry): an item of a
 * CustomQuickAction popup that shows the caller's own view.
 */
package library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class CustomActionItem extends ActionItem {
	private final View mView;

	public CustomActionItem(int actionId, String title, Drawable icon, View view) {
		super(actionId, title);
		mView = view;
	}

	@Override
	View makeView(Context context) {
		return mView;
	}
}
