/*
 * Carries the list pager's per-page scroll positions through saved instance state, writing the int
 * array into a Parcel and rebuilding it through CREATOR.
 */
package com.obbemex.tasksntodos.UI;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The saved state of the list pager: the scroll position of each page.
 */
public class ScrollState implements Parcelable {

	private int[] scrollPos;

	public ScrollState(int[] scrollPos) {
		// The array is kept, not copied, so later changes by the caller show here.
		this.scrollPos = scrollPos;
	}

	public int[] getScrollPos() {
		return scrollPos;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(scrollPos);
	}

	public static final Parcelable.Creator<ScrollState> CREATOR = new Parcelable.Creator<ScrollState>() {
		public ScrollState createFromParcel(Parcel in) {
			return new ScrollState(in.createIntArray());
		}

		public ScrollState[] newArray(int size) {
			return new ScrollState[size];
		}
	};
}
