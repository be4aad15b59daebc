/*
 * Stand-in for the outside library's TouchListView (not served by a registry): a list whose rows
 * are dragged as in DraggableListView and report drop(from, to); a row let go beyond the list's
 * left or right edge reports remove(which) instead.
 */
package library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchListView extends DraggableListView {

	public interface DropListener extends DraggableListView.DropListener {
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private RemoveListener mRemoveListener;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	void onDrop(int from, MotionEvent ev) {
		if (mRemoveListener != null && (ev.getX() < 0 || ev.getX() > getWidth()))
			mRemoveListener.remove(from);
		else
			super.onDrop(from, ev);
	}
}
