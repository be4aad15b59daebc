/*
 * Stand-in for GreenDroid's QuickActionWidget (outside UI library, not served by a registry):
 * a popup showing its actions' icons and titles; a tap on one closes the popup and reports
 * the action's position, in the order the actions were added.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	private final Context mContext;
	/** Actions per row; 0 puts them all in one scrolling row. */
	private final int mColumns;
	private final List<QuickAction> mActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener;

	QuickActionWidget(Context context, int columns) {
		super(context);
		mContext = context;
		mColumns = columns;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xFFF2F2F2));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void addQuickAction(QuickAction action) {
		mActions.add(action);
	}

	public void clearAllQuickActions() {
		mActions.clear();
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		populate();
		showAsDropDown(anchor);
	}

	/** Shows the actions in the middle of the anchor's window. */
	public void showInDualScreen(View anchor) {
		populate();
		showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private void populate() {
		GridLayout grid = new GridLayout(mContext);
		grid.setColumnCount(mColumns > 0 ? mColumns : Math.max(1, mActions.size()));
		for (int i = 0; i < mActions.size(); i++) {
			QuickAction action = mActions.get(i);
			TextView item = new TextView(mContext);
			item.setText(action.mTitle);
			item.setTextColor(action.mDisabled ? Color.GRAY : Color.BLACK);
			item.setGravity(Gravity.CENTER);
			item.setPadding(12, 12, 12, 12);
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mListener != null)
						mListener.onQuickActionClicked(QuickActionWidget.this, position);
				}
			});
			grid.addView(item);
		}
		FrameLayout scroller = mColumns > 0 ? new ScrollView(mContext) : new HorizontalScrollView(mContext);
		scroller.addView(grid);
		setContentView(scroller);
	}
}
