package com.obbemex.tasksntodos.Util;

import com.obbemex.tasksntodos.R;

public class Constants {

	public static final String LOG_TAG = "TasksNTodos";

	/**
	 * Colours given in turn to lists that come from the server, for Color.parseColor.
	 */
	public static final String[] DEF_COLOR = new String[] {
		"#33B5E5", "#AA66CC", "#99CC00", "#FFBB33", "#FF4444", "#0099CC", "#9933CC", "#669900"
	};

	public enum SORT_ORDER { ASCENDING, DESCENDING }

	/**
	 * The value is what the mTextSize preference stores, as a string.
	 */
	public enum TEXT_SIZE {
		SMALL(0), MEDIUM(1), LARGE(2);

		private final int value;

		TEXT_SIZE(int value) { this.value = value; }

		public int value() { return value; }
	}

	/**
	 * Section headers of the task lists; the grouping code compares keys with these, so they are
	 * read once from the resources by setConstants() before any list is built.
	 */
	public static String header_urgent, header_overdue, header_today, header_tomorrow,
			header_next_seven_days, header_next_thirthy_days, header_thirty_days_later,
			header_no_date, header_no_completed_date, header_completed, header_no_title;
	public static String header_priority_none, header_priority_low, header_priority_medium,
			header_priority_high;

	public static void setConstants() {
		header_urgent = ContextManager.getString(R.string.list_header_urgent);
		header_overdue = ContextManager.getString(R.string.list_header_overdue);
		header_today = ContextManager.getString(R.string.list_header_today);
		header_tomorrow = ContextManager.getString(R.string.list_header_tomorrow);
		header_next_seven_days = ContextManager.getString(R.string.list_header_next_seven_days);
		header_next_thirthy_days = ContextManager.getString(R.string.list_header_next_thirty_days);
		header_thirty_days_later = ContextManager.getString(R.string.list_header_thirty_days_later);
		header_no_date = ContextManager.getString(R.string.list_header_no_date);
		header_no_completed_date = ContextManager.getString(R.string.list_header_no_completed_date);
		header_completed = ContextManager.getString(R.string.list_header_completed);
		header_no_title = ContextManager.getString(R.string.list_header_no_title);
		header_priority_none = ContextManager.getString(R.string.priority_none);
		header_priority_low = ContextManager.getString(R.string.priority_low);
		header_priority_medium = ContextManager.getString(R.string.priority_medium);
		header_priority_high = ContextManager.getString(R.string.priority_high);
	}
}
