/*
 * Stand-in for the outside library's DraggableListView (not served by a registry): a ListView
 * whose rows can be dragged onto another row. A row is picked up by holding it still for the
 * long-press time and then moving; letting go over another row reports drop(from, to).
 * setEnabled switches the dragging only: the rows stay clickable.
 */
package library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DraggableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private boolean mDragEnabled = true;
	private int mFrom = INVALID_POSITION;
	private float mDownX, mDownY;
	private boolean mMoved, mDragging;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mDragEnabled || mDropListener == null)
			return super.dispatchTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMoved = false;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mMoved && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY)
					> ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mMoved = true;
				// Moving before the long-press time is a scroll, after it a drag.
				if (mFrom != INVALID_POSITION
						&& ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
					mDragging = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mDragging)
				return true;
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				onDrop(mFrom, ev);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** The dragged row was let go at ev. */
	void onDrop(int from, MotionEvent ev) {
		int to = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (to != INVALID_POSITION && to != from)
			mDropListener.drop(from, to);
	}
}
