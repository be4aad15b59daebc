/*
 * Stand-in for the outside library's QuickAction (not served by a registry): a popup below its
 * anchor listing action items, one above the other for orientation 1, side by side otherwise.
 * Tapping an item closes the popup unless the item is sticky.
 */
package library;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

public class QuickAction {
	final PopupWindow mWindow;
	private final LinearLayout mTrack;

	public QuickAction(Context context, int orientation) {
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		FrameLayout scroller = orientation == 1 ? new ScrollView(context) : new HorizontalScrollView(context);
		scroller.addView(mTrack);
		mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(0xFFF2F2F2));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		View v = item.makeView(mTrack.getContext());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!item.mSticky)
					dismiss();
			}
		});
		mTrack.addView(v);
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
