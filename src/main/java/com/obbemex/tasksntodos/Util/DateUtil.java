/*
 * Static date helpers: they format instants as RFC 3339 text through the API client's DateTime,
 * parse such text back to Date, sort due dates against today (today, tomorrow, overdue, later,
 * next 7 or 30 days), and step repeat dates forward. The day checks build a Calendar in the
 * default zone and clear hour, minute, second and millisecond, so today is compared as local
 * midnight; some also truncate the input date and some keep its time. Several converters shift the
 * instant itself by a zone offset and return a UTC Calendar, so that its UTC fields read like
 * local wall-clock time.
 */
package com.obbemex.tasksntodos.Util;

import android.util.Log;

import com.google.api.client.util.DateTime;
import com.obbemex.tasksntodos.UI.RepeatDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	private static SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static NumberFormat doubleDigit = new DecimalFormat("00");

	/**
	 * "Zulu" is a Java time-zone ID for UTC; every UTC Calendar and zero-offset DateTime below is
	 * built from it.
	 */
	private static String TZ_ZULU = "Zulu";

	/**
	 * returns the current local datetime in this format: 2011-10-23 03:17:01
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
		
	}

	public static String RFC3339NowNoZulu() {
		Calendar cal = Calendar.getInstance();
		
		DateTime dt = new DateTime(cal.getTime());
		return dt.toStringRfc3339();
	}
	
	/**
	 * Labels local wall-clock time as UTC: the local offset at this instant, daylight saving
	 * included, is added to the instant before formatting. Example: at 10:00 in a UTC+2 zone the
	 * instant is 08:00Z, and adding 2 h gives text for 10:00 UTC.
	 */
	public static String RFC3339Now2() {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		
			
		TimeZone tz = cal.getTimeZone();
		int offset = tz.getOffset(cal.getTimeInMillis());
		
		Calendar zuluCal = Calendar.getInstance(TimeZone.getTimeZone(TZ_ZULU));
		zuluCal.setTime(date);
		zuluCal.add(Calendar.MILLISECOND, offset);
		DateTime dt = new DateTime(zuluCal.getTime(), zuluCal.getTimeZone());
		return dt.toStringRfc3339();
		
	}
	
	/**
	 * Formats the current instant unshifted with a zero offset, so at 10:00 in UTC+2 the text
	 * reads 08:00, unlike RFC3339Now2.
	 */
	public static String RFC3339Now() {
		Calendar cal = Calendar.getInstance();
		TimeZone zuluTz = TimeZone.getTimeZone(TZ_ZULU);
		DateTime dtZulu = new DateTime(cal.getTime(), zuluTz);
		String rfc= dtZulu.toStringRfc3339();
		return rfc;
	}
	
	/**
	 * Calendar.getInstance() supplies the default zone, and DateTime takes that zone's offset at
	 * the given date, so daylight saving on that day, not today, decides the suffix.
	 */
	public static String DateToRFC3339(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		DateTime dt = new DateTime(date, cal.getTimeZone());
		return dt.toStringRfc3339();
	}
	
	/**
	 * Applies the RFC3339Now2 shift to a given date: the default zone's offset at that date is
	 * added, so the UTC fields of the result repeat the local wall-clock fields.
	 */
	public static String DateToRFC3339Zulu(Date date) {		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		TimeZone tz = cal.getTimeZone(); 
		int offset = tz.getOffset(cal.getTimeInMillis());

		Calendar zuluCal = Calendar.getInstance(TimeZone.getTimeZone(TZ_ZULU));
		zuluCal.setTime(date);
		zuluCal.add(Calendar.MILLISECOND, offset);
		
		DateTime dt = new DateTime(zuluCal.getTime(), zuluCal.getTimeZone());
		return dt.toStringRfc3339();
	}

	/**
	 * Both now and the input are cut to local midnight, so any moment on the current local day
	 * compares equal and gives true.
	 */
	public static boolean isToday(Date date) {
		boolean result = false;
		Calendar cal = Calendar.getInstance();
		Calendar calInp = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		
		calInp.setTime(date);
		calInp.set(Calendar.HOUR_OF_DAY, 00);
		calInp.set(Calendar.MINUTE, 00);
		calInp.set(Calendar.SECOND, 00);
		calInp.set(Calendar.MILLISECOND, 00);
		Date today = cal.getTime();
		if (today.compareTo(calInp.getTime()) == 0)
			result = true;
		return result;
	}
	
	/**
	 * The input keeps its time of day, so only moments before today's midnight count; any moment
	 * today, even 00:00:00.000, is not overdue.
	 */
	public static boolean isOverdue(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date today = cal.getTime();
		return today.after(date);
	}
	
	/**
	 * The input is not truncated, so any moment after today's midnight counts: 14:00 today gives
	 * true, midnight itself gives false.
	 */
	public static boolean isLater(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date today = cal.getTime();
	
		return date.after(today);
	}
	
	/**
	 * The threshold is tomorrow's midnight and the input keeps its time, so tomorrow at 09:00
	 * already gives true while tomorrow at 00:00:00.000 gives false.
	 */
	public static boolean isLaterThanTomorrow(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		cal.add(Calendar.DATE, 1);
		Date tomorrow = cal.getTime();
	
		return date.after(tomorrow);
	}
	
	public static boolean isTomorrow(Date date) {
		boolean result = false;
		Calendar tDate = Calendar.getInstance();
		tDate.setTime(date);

		tDate.set(Calendar.HOUR_OF_DAY, 00);
		tDate.set(Calendar.MINUTE, 00);
		tDate.set(Calendar.SECOND, 00);
		tDate.set(Calendar.MILLISECOND, 00);

		
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.set(Calendar.HOUR_OF_DAY, 00);
		tomorrow.set(Calendar.MINUTE, 00);
		tomorrow.set(Calendar.SECOND, 00);
		tomorrow.set(Calendar.MILLISECOND, 00);
		
		// add rolls over month and year, so on 31 Dec the compared date is 1 Jan.
		tomorrow.add(Calendar.DATE, 1);

		Date tomorrowDt = tomorrow.getTime();
		if (tomorrowDt.compareTo(tDate.getTime()) == 0)
			result = true;
		return result;
	}
	
	/**
	 * The window is the seven days after today, today excluded: with today the 10th, due dates on
	 * the 11th to the 17th give true, the 10th and the 18th false. The equals branch admits day
	 * seven, which the strict before() test alone would drop.
	 */
	public static boolean isNextSevenDays(Date date) {
		boolean result = false;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date today = cal.getTime();
		
		Calendar day7 = Calendar.getInstance();
		day7.set(Calendar.HOUR_OF_DAY, 00);
		day7.set(Calendar.MINUTE, 00);
		day7.set(Calendar.SECOND, 00);
		day7.set(Calendar.MILLISECOND, 00);
		
		day7.add(Calendar.DATE, 7);
		Date daySeven = day7.getTime();

		Calendar cdue = Calendar.getInstance();
		cdue.setTime(date);
		
		cdue.set(Calendar.HOUR_OF_DAY, 00);
		cdue.set(Calendar.MINUTE, 00);
		cdue.set(Calendar.SECOND, 00);
		cdue.set(Calendar.MILLISECOND, 00);
		Date due = cdue.getTime();
		
		if (due.equals(daySeven)) {
			result = true;
		}
		else if(due.after(today) && due.before(daySeven)){
			result = true;
		}
		
	
	
		return result;
	}
	
	/**
	 * Same window as isNextSevenDays but (today, today+30].
	 */
	public static boolean isNextThirtyDays(Date date) {
		boolean result = false;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		Date today = cal.getTime();
		
		Calendar day30 = Calendar.getInstance();
		day30.set(Calendar.HOUR_OF_DAY, 00);
		day30.set(Calendar.MINUTE, 00);
		day30.set(Calendar.SECOND, 00);
		day30.set(Calendar.MILLISECOND, 00);
		
		day30.add(Calendar.DATE, 30);
		Date dayThirty = day30.getTime();

		Calendar cdue = Calendar.getInstance();
		cdue.setTime(date);
		
		cdue.set(Calendar.HOUR_OF_DAY, 00);
		cdue.set(Calendar.MINUTE, 00);
		cdue.set(Calendar.SECOND, 00);
		cdue.set(Calendar.MILLISECOND, 00);
		
		Date due = cdue.getTime();
		
		if (due.equals(dayThirty)) {
			result = true;
		}
		else if(due.after(today) && due.before(dayThirty)){
			result = true;
		}
		
	
	
		return result;
	}
		
	// day: 0 = Sunday ... 6 = Saturday
	public static String getDayInEnglish(int day) {
		String strDay = null;
		
		switch (day) {
			case 0:
				strDay = "SUN";
				break;
			case 1:
				strDay = "MON";
				break;
			case 2:
				strDay = "TUE";
				break;
			case 3:
				strDay = "WED";
				break;
			case 4:
				strDay = "THU";
				break;
			case 5:
				strDay = "FRI";
				break;
			case 6:
				strDay = "SAT";
				break;
			
		}
		return strDay;
	}
	
	/**
	 * Expects Calendar.MONTH values, which start at JANUARY = 0; any other value returns null.
	 */
	public static String getMonthInEnglish(int month) {
		String strMonth = null;
		
		switch (month) {
			case Calendar.JANUARY:
				strMonth = "JAN";
				break;
			case Calendar.FEBRUARY:
				strMonth = "FEB";
				break;
			case Calendar.MARCH:
				strMonth = "MAR";
				break;
			case Calendar.APRIL:
				strMonth = "APR";
				break;
			case Calendar.MAY:
				strMonth = "MAY";
				break;
			case Calendar.JUNE:
				strMonth = "JUN";
				break;
			case Calendar.JULY:
				strMonth = "JUL";
				break;
			case Calendar.AUGUST:
				strMonth = "AUG";
				break;
			case Calendar.SEPTEMBER:
				strMonth = "SEP";
				break;
			case Calendar.OCTOBER:
				strMonth = "OCT";
				break;
			case Calendar.NOVEMBER:
				strMonth = "NOV";
				break;
			case Calendar.DECEMBER:
				strMonth = "DEC";
				break;
			
		}
		return strMonth;
	}
	
	/**
	 * Adds the offset of the input calendar's own zone at its instant and returns a new UTC
	 * Calendar, leaving the input untouched. Example: 12:00 in UTC-5 is 17:00Z; adding -5 h yields
	 * 12:00 UTC.
	 */
	public static Calendar convertToLocalTz(Calendar cal) {
		Date date = cal.getTime();

		TimeZone tz = cal.getTimeZone();
		Log.d("TIME","input calendar has date [" + date + "]");
		long msFromEpochGmt = date.getTime(); 

		//gets the current offset in ms from GMT at the current date
		int offsetFromUTC = tz.getOffset(msFromEpochGmt);
		Log.d("TIME","offset is " + offsetFromUTC);

		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone(TZ_ZULU));
		localCal.setTime(date);
		localCal.add(Calendar.MILLISECOND, offsetFromUTC);
		Log.d("Time", "Created GMT cal with date [" + localCal.getTime() + "]");

		return localCal;
	}

	/**
	 * Tries the SimpleDateFormat parser first; any exception there, IndexOutOfBoundsException
	 * included, switches to DateTime.parseRfc3339, whose own failure is not caught. dt.value is
	 * milliseconds since the epoch, so the result keeps that instant.
	 */
	public static Date parseRFC3339(String date) {
		Date result;
		try {
			result = parseRFC3339Date(date);
		} catch (Exception e) {
			DateTime dt = DateTime.parseRfc3339(date);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dt.value);
			result = cal.getTime();
		}
		
		return result;
	}
	
	public static Date parseRFC3339Date(String datestring) throws ParseException, IndexOutOfBoundsException{
        // Every path below either reassigns d or throws, so this starting value is never returned.
        Date d = new Date();

        // 2010-05-06T05:52:31Z
        if(datestring.endsWith("Z")){
            try{
                // The quoted 'Z' is matched as literal text, so no zone is read from the string
                // and the fields are taken in the device's default zone.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"+"'Z'");
                d = s.parse(datestring);
            }
            catch (ParseException e) {
            	// ex: 2010-12-10T07:04:55.000000Z
            	SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"+"'Z'");
            	s.setLenient(true);
            	// milliseconds: fraction digits past the third are dropped
            	d = s.parse(datestring.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            }
        }
        else{
        	// drop the colon from the trailing offset so that "Z" can parse it
        	String firstpart = datestring.substring(0,datestring.lastIndexOf('-'));
        	// For 2010-12-10T07:04:55-05:00 the last '-' starts the offset: firstpart is
        	// 2010-12-10T07:04:55 and secondpart -05:00, which becomes -0500, the form the Z
        	// pattern reads.
        	String secondpart = datestring.substring(datestring.lastIndexOf('-'));
        	
    		// If secondpart has no colon, indexOf returns -1 and substring throws
    		// IndexOutOfBoundsException, which parseRFC3339 turns into its fallback.
    		secondpart = secondpart.substring(0,secondpart.indexOf(':'))+secondpart.substring(secondpart.indexOf(':')+1);
        	
        	String combined = firstpart + secondpart;
    		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"+"Z");
            try {
                d = s.parse(combined);
            }
            catch (ParseException e) {
            	// ex: 2010-12-10T07:04:55.000000-05:00
            	SimpleDateFormat s2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"+"Z");
            	s2.setLenient(true);
            	// Same three-digit trim as the 'Z' branch: 55.000000-0500 becomes 55.000-0500.
            	d = s2.parse(combined.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            }
            
        }
        return d;
    }
	

	/**
	 * Subtracts the default zone's offset at t from t: in UTC+2, 10:00Z becomes 08:00Z. The two
	 * RFC 3339 renderings only go to the log, and the returned Calendar keeps the default zone.
	 */
	public static Calendar timezoneconvert(long t) {
	    TimeZone tz = TimeZone.getDefault();
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(t);
	    long timeinMil = cal.getTimeInMillis();
	    int difference = tz.getOffset(timeinMil);
	    difference *= -1;
	    cal.add(Calendar.MILLISECOND, difference);
	    Log.d("Time", "Created GMT cal with date [" + cal.getTime() + "]");
	    
	    Log.d("Time", "RFC3339: "+DateToRFC3339(cal.getTime()));
	    
	    Log.d("Time", "RFC3339 ZULU: "+DateToRFC3339Zulu(cal.getTime()));
	    
	    return cal;
	}
	
	/**
	 * True when end is at or before local midnight of start plus days, with end keeping its time.
	 * Example: start on the 10th at 15:00 with days 3 gives the 13th 00:00, so an end at 00:00 on
	 * the 13th passes and 09:00 on the 13th fails.
	 */
	public static boolean isWithinThreshold(Date start, int days, Date end) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		cal.add(Calendar.DATE, days);
		Date currThreshold = cal.getTime();

		return  ((end.before(currThreshold)) || (end.equals(currThreshold)));
	}
	
	/**
	 * Start is cut to midnight, then moved by unit in the field that type picks;
	 * INTERVAL_DAYS_IN_WEEKDAYS steps by calendar days like INTERVAL_DAYS, and an unmatched type
	 * returns start's midnight. Month steps clamp, so 31 Jan plus 1 month gives 28 or 29 Feb.
	 */
	public static Date getNextDate(Date start, int unit, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);
		
		switch (type) {
			case RepeatDialog.INTERVAL_DAYS:
			case RepeatDialog.INTERVAL_DAYS_IN_WEEKDAYS:
				cal.add(Calendar.DATE, unit);
				break;
			case RepeatDialog.INTERVAL_WEEKS:
				cal.add(Calendar.WEEK_OF_YEAR, unit);
				break;
			case RepeatDialog.INTERVAL_MONTHS:
				cal.add(Calendar.MONTH, unit);
				break;
		}
		return cal.getTime();
	}

	/**
	 * Applies the convertToLocalTz shift, building the UTC Calendar with getInstance(zone): the
	 * input zone's offset at its instant is added and the input is left unchanged.
	 */
	public static Calendar convertToGmt(Calendar cal) {
		Date date = cal.getTime();

		TimeZone tz = cal.getTimeZone();
		Log.d("Time","input calendar has date [" + date + "]");
		long msFromEpochGmt = date.getTime(); 

		//gets the current offset in ms from GMT at the current date
		int offsetFromUTC = tz.getOffset(msFromEpochGmt);
		Log.d("Time", "offset is " + offsetFromUTC);

		Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone(TZ_ZULU));
		gmtCal.setTime(date);
		gmtCal.add(Calendar.MILLISECOND, offsetFromUTC);
		Log.d("Time", "Created GMT cal with date [" + gmtCal.getTime() + "]");

		return gmtCal;
	}

}
