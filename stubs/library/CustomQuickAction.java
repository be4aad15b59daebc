/*
 * Stand-in for the outside library's CustomQuickAction (not served by a registry): a QuickAction
 * popup that takes focus, so an EditText in a CustomActionItem's view takes input.
 */
package library;

import android.content.Context;

public class CustomQuickAction extends QuickAction {

	public CustomQuickAction(Context context, int orientation) {
		super(context, orientation);
		mWindow.setFocusable(true);
	}
}
