package com.obbemex.tasksntodos.Util;

import android.content.Context;

/**
 * What the task lists show: a filter, a sort and a keyword. The int codes are what is saved in
 * the "MYPREFS" store, so they must never change; the sort codes are the ones TaskView.sortTasks2
 * and Options.SORT_TYPE use (BYORDER has no grouping there and takes the spare 9).
 */
public class Criterion {

	public static final int FILTER_ALL = 0, FILTER_COMPLETE = 1, FILTER_INCOMPLETE = 2;

	public static final int BYTITLE_ASC = 1, BYTITLE_DESC = 2, BYDATE_ASC = 3, BYDATE_DESC = 4,
			BYCOMPLETE_ASC = 5, BYCOMPLETE_DESC = 6, BYDEFAULT = 8, BYORDER = 9,
			BYPRIORITY_ASC = 10, BYPRIORITY_DESC = 11;

	public enum FILTER_TYPE {
		ALL(FILTER_ALL), COMPLETE(FILTER_COMPLETE), INCOMPLETE(FILTER_INCOMPLETE);

		private final int code;

		FILTER_TYPE(int code) { this.code = code; }
	}

	public enum SORTTYPE {
		BYDEFAULT(Criterion.BYDEFAULT), BYDATE_ASC(Criterion.BYDATE_ASC),
		BYDATE_DESC(Criterion.BYDATE_DESC), BYCOMPLETE_ASC(Criterion.BYCOMPLETE_ASC),
		BYCOMPLETE_DESC(Criterion.BYCOMPLETE_DESC), BYTITLE_ASC(Criterion.BYTITLE_ASC),
		BYTITLE_DESC(Criterion.BYTITLE_DESC), BYPRIORITY_ASC(Criterion.BYPRIORITY_ASC),
		BYPRIORITY_DESC(Criterion.BYPRIORITY_DESC), BYORDER(Criterion.BYORDER);

		private final int code;

		SORTTYPE(int code) { this.code = code; }
	}

	private static final String PREFS_NAME = "MYPREFS";
	private static final String PREFS_FILTERTYPE = "PREFS_FILTERTYPE";
	private static final String PREFS_SORTTYPE = "PREFS_SORTTYPE";
	private static final String PREFS_KEYWORD = "PREFS_KEYWORD";

	private FILTER_TYPE filterType;
	private SORTTYPE sortType;
	private String keyword;
	/**
	 * When set, every change is written to the store at once.
	 */
	private boolean isSave = false;

	/**
	 * isDefault starts the criterion at all tasks, default order and no keyword; otherwise the
	 * caller sets the filter and the sort.
	 */
	public Criterion(boolean isDefault) {
		if (isDefault) {
			filterType = FILTER_TYPE.ALL;
			sortType = SORTTYPE.BYDEFAULT;
			keyword = "";
		}
	}

	/**
	 * For widgets and services; such a criterion is only queried, never saved, so the context is
	 * not kept.
	 */
	public Criterion(Context context, boolean isDefault) {
		this(isDefault);
	}

	public FILTER_TYPE getFilterType() {
		return filterType;
	}

	public void setFilterType(FILTER_TYPE filterType) {
		this.filterType = filterType;
		if (isSave)
			new PrefsManager(PREFS_NAME).putInt(PREFS_FILTERTYPE, filterType.code);
	}

	public SORTTYPE getSortType() {
		return sortType;
	}

	public void setSortType(SORTTYPE sortType) {
		this.sortType = sortType;
		if (isSave)
			new PrefsManager(PREFS_NAME).putInt(PREFS_SORTTYPE, sortType.code);
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
		if (isSave)
			new PrefsManager(PREFS_NAME).putString(PREFS_KEYWORD, keyword);
	}

	public void setSave(boolean isSave) {
		this.isSave = isSave;
	}

	/**
	 * Remembers this criterion for the next start (CloudTask.resetCriteria reads it back).
	 */
	public void save() {
		PrefsManager pm = new PrefsManager(PREFS_NAME);
		pm.putInt(PREFS_FILTERTYPE, filterType.code);
		pm.putInt(PREFS_SORTTYPE, sortType.code);
		pm.putString(PREFS_KEYWORD, keyword);
	}

	/**
	 * Forgets the saved criterion; this one keeps its values.
	 */
	public void clear() {
		new PrefsManager(PREFS_NAME).remove(PREFS_FILTERTYPE, PREFS_SORTTYPE, PREFS_KEYWORD);
	}
}
