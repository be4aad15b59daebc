/*
 * Classifies dates into day buckets (today, tomorrow, next 7 or 30 days, overdue, later) relative
 * to the local midnight captured when the instance is built. It also parses RFC 3339 timestamps
 * with a reused SimpleDateFormat, falling back to the Google API client's parser.
 */
package com.obbemex.tasksntodos.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class TimeUtils {
	
	private String SIMPLE_DATE_FORMAT1 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private String SIMPLE_DATE_FORMAT2 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";
	private String SIMPLE_DATE_FORMAT3 = "yyyy-MM-dd'T'HH:mm:ssZ";
	private String SIMPLE_DATE_FORMAT4 = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
	
	/**
	 * Fixed at construction, so an instance kept past midnight keeps comparing against the earlier
	 * day.
	 */
	DateMidnight NOW = DateTime.now().toDateMidnight();
	private SimpleDateFormat SDF = new SimpleDateFormat();

	public TimeUtils(){
		
	}
	
	/**
	 * Counts whole days between the two midnights: a date tomorrow at 15:00 gives 1, and yesterday
	 * gives -1.
	 */
	public int getDifferenceInDays(Date dt){
		DateMidnight LATER = new DateMidnight (dt.getTime());    	
		return Days.daysBetween(NOW, LATER).getDays();
	}
	
	public boolean isToday(Date dt){
    	DateMidnight queriedDate = new DateMidnight(dt);
    	return NOW.isEqual(queriedDate);		
	}
	
	public boolean isTomorrow(Date dt){
		DateMidnight queriedDate = new DateMidnight(dt.getTime());
		return NOW.plusDays(1).isEqual(queriedDate);
	}
	
	/**
	 * Strictly after today's midnight and before today + 8, so today is excluded and tomorrow
	 * through the seventh day ahead are included. isNext30Days applies the same rule up to day 30,
	 * and isLater starts at day 31.
	 */
	public boolean isNext7Days(Date dt){
		DateMidnight queriedDate = new DateMidnight(dt.getTime());
		return queriedDate.isAfter(NOW) &&    queriedDate.isBefore(NOW.plusDays(8));
	}
	
	public boolean isOverDue(Date dt){
		DateMidnight queriedDate = new DateMidnight(dt.getTime());
		return queriedDate.isBefore(NOW);		
	}
	
	public boolean isNext30Days(Date dt){
		DateMidnight queriedDate = new DateMidnight(dt.getTime());    	
		return queriedDate.isAfter(NOW) &&    queriedDate.isBefore(NOW.plusDays(31));
	}
	
	public boolean isLater(Date dt){
		DateMidnight queriedDate = new DateMidnight(dt.getTime());
		return queriedDate.isAfter(NOW.plusDays(30));
	}
	
	public Date parseRFC3339(String date)  {
		Date dts = null;
        try {    
        	dts = parseRFC3339Date(date); 
         }    
         catch (Exception e) {    
        	 // Any exception from parseRFC3339Date falls back to the client library parser, whose
        	 // value is epoch milliseconds; an exception thrown here is not caught.
        	 com.google.api.client.util.DateTime dt = com.google.api.client.util.DateTime.parseRfc3339(date);
        	 Calendar cal = Calendar.getInstance();
        	 cal.setTimeInMillis(dt.value); 
        	 dts = cal.getTime();        	 
         }   
        return dts;                          
	}
	
   public  Date parseRFC3339Date(String datestring) throws ParseException,IndexOutOfBoundsException{
     Date d = new Date();

          //if there is no time zone, we don't need to do any special parsing.
     if(datestring.endsWith("Z")){
       try{
         SDF.applyPattern(SIMPLE_DATE_FORMAT1);
         d = SDF.parse(datestring);
       }catch(java.text.ParseException pe){//try again with optional decimals
         SDF.applyPattern(SIMPLE_DATE_FORMAT2);
         SDF.setLenient(true);
         // Trims the fraction to three digits before parsing, e.g. ".123456Z" becomes ".123Z",
         // read as 123 milliseconds.
         d = SDF.parse(datestring.replaceFirst("(\\.\\d{3})\\d+", "$1")); // milliseconds: later digits dropped
       }
     } else {
          SDF.setLenient(false);
          //step one, split off the timezone. 
          String firstpart = datestring.substring(0,datestring.lastIndexOf('-'));
          String secondpart = datestring.substring(datestring.lastIndexOf('-'));

          //step two, remove the colon
          secondpart = secondpart.substring(0,secondpart.indexOf(':')) + secondpart.substring(secondpart.indexOf(':')+1);	
          datestring = firstpart + secondpart;

          SDF.applyPattern(SIMPLE_DATE_FORMAT3);
          try{
        	  d = SDF.parse(datestring);
          } catch(java.text.ParseException pe) {//try again with optional decimals
        	  SDF.applyPattern(SIMPLE_DATE_FORMAT4);
        	  SDF.setLenient(true);
        	  d = SDF.parse(datestring.replaceFirst("(\\.\\d{3})\\d+", "$1"));
          }
     }
          return d;
   }	
}
