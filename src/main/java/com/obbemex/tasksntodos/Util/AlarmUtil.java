/*
 * Converts snooze minutes to milliseconds in long arithmetic; 5 gives 300000.
 */
package com.obbemex.tasksntodos.Util;

public class AlarmUtil {
	public static int MIN_TO_SEC = 60;
	public static int SEC_TO_MSEC = 1000;
	
	public static long getSnoozeInMS(int time)
	{
		return (long) MIN_TO_SEC * time * SEC_TO_MSEC;
	}
}
