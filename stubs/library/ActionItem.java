/*
 * Stand-in for the outside library's ActionItem (not served by a registry): one titled item of a
 * library.QuickAction popup; a sticky item leaves the popup open when tapped.
 */
package library;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class ActionItem {
	private final String mTitle;
	boolean mSticky;

	public ActionItem(int actionId, String title) {
		mTitle = title;
	}

	public void setSticky(boolean sticky) {
		mSticky = sticky;
	}

	View makeView(Context context) {
		TextView tv = new TextView(context);
		tv.setText(mTitle);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(16, 12, 16, 12);
		return tv;
	}
}
