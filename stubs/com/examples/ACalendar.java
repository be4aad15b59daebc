/*
 * Stand-in for the outside ACalendar widget (not served by a registry): a month of days in a
 * grid, with buttons to the previous and next month; a tap on a day reports that day (at
 * midnight) to OnMyDialogResult.finish. setupViewItems shows a given month and marks a day.
 */
package com.examples;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class ACalendar extends LinearLayout {

	public interface OnMyDialogResult {
		void finish(Date date);
	}

	private OnMyDialogResult mDialogResult;
	/** Midnight of the first day of the month shown. */
	private final Calendar mMonth = Calendar.getInstance();
	/** The marked day as year * 10000 + month (1-12) * 100 + day, or -1. */
	private int mMarked = -1;
	private final TextView mTitle;
	private final TextView[] mDays = new TextView[42];
	private final ColorStateList mTextColors;

	public ACalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mMonth.set(Calendar.HOUR_OF_DAY, 0);
		mMonth.set(Calendar.MINUTE, 0);
		mMonth.set(Calendar.SECOND, 0);
		mMonth.set(Calendar.MILLISECOND, 0);
		mMonth.set(Calendar.DAY_OF_MONTH, 1);

		LinearLayout header = new LinearLayout(context);
		header.addView(monthButton(context, "<", -1));
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		header.addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		header.addView(monthButton(context, ">", 1));
		addView(header);

		String[] names = new DateFormatSymbols().getShortWeekdays();
		LinearLayout week = new LinearLayout(context);
		for (int i = 0; i < 7; i++) {
			TextView name = cell(context);
			name.setText(names[(mMonth.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
			week.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(week);

		View.OnClickListener onDay = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar day = (Calendar) mMonth.clone();
				day.set(Calendar.DAY_OF_MONTH, (Integer) v.getTag());
				mDialogResult.finish(day.getTime());
			}
		};
		for (int r = 0; r < 6; r++) {
			LinearLayout row = new LinearLayout(context);
			for (int c = 0; c < 7; c++) {
				TextView day = cell(context);
				day.setPadding(0, 12, 0, 12);
				day.setOnClickListener(onDay);
				mDays[r * 7 + c] = day;
				row.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(row);
		}
		mTextColors = mTitle.getTextColors();
		refresh();
	}

	private static TextView cell(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private Button monthButton(Context context, String label, final int step) {
		Button b = new Button(context);
		b.setText(label);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMonth.add(Calendar.MONTH, step);
				refresh();
			}
		});
		return b;
	}

	public void setDialogResult(OnMyDialogResult dialogResult) {
		mDialogResult = dialogResult;
	}

	/** Shows month (1-12) of year; marks the day when mark is true. */
	public void setupViewItems(int day, int month, int year, boolean mark) {
		mMonth.set(year, month - 1, 1);
		mMarked = mark ? year * 10000 + month * 100 + day : -1;
		refresh();
	}

	private void refresh() {
		mTitle.setText(DateFormat.format("MMMM yyyy", mMonth));
		int offset = (mMonth.get(Calendar.DAY_OF_WEEK) - mMonth.getFirstDayOfWeek() + 7) % 7;
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		int monthKey = mMonth.get(Calendar.YEAR) * 10000 + (mMonth.get(Calendar.MONTH) + 1) * 100;
		for (int i = 0; i < mDays.length; i++) {
			TextView cell = mDays[i];
			int day = i - offset + 1;
			boolean inMonth = day >= 1 && day <= days;
			boolean marked = inMonth && monthKey + day == mMarked;
			cell.setVisibility(inMonth ? VISIBLE : INVISIBLE);
			cell.setText(inMonth ? String.valueOf(day) : "");
			cell.setTag(day);
			cell.setBackgroundColor(marked ? 0xFF3A7BD5 : Color.TRANSPARENT);
			if (marked)
				cell.setTextColor(Color.WHITE);
			else
				cell.setTextColor(mTextColors);
		}
	}
}
