package com.obbemex.tasksntodos.Task;

import java.util.Date;

/**
 * A repeat rule as the editor and RepeatDialog pass it around: every unit of repeat_type (0 days,
 * 1 weeks, 2 months, 3 weekdays, as RepeatDialog.INTERVAL_*), next due on nextDate. Saved into
 * CTask's repeat_unit, repeat_flag and lastRepeat.
 */
public class TaskRepeat {

	private int unit = 1;
	private int repeat_type = 0;
	private Date nextDate;

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getRepeat_type() {
		return repeat_type;
	}

	public void setRepeat_type(int repeat_type) {
		this.repeat_type = repeat_type;
	}

	public Date getNextDate() {
		return nextDate;
	}

	public void setNextDate(Date nextDate) {
		this.nextDate = nextDate;
	}
}
