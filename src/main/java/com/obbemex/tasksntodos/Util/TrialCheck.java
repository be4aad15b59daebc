/*
 * Enforces a 15-day trial by keeping the first-run time, encrypted with DesEncrypter, in a file
 * under a hidden folder on external storage. checker creates the file on the first run. On later
 * runs it decrypts the stored millisecond value and rejects a start time that lies in the future.
 * Otherwise it reports whether the trial end still lies ahead, setting daysLeft as a side effect.
 */
package com.obbemex.tasksntodos.Util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class TrialCheck {
	
	private String folderName = "/.system";
	private String fileName = folderName + "/sys.gpx";
	private String passPhrase = "PASSPHRASE_PLACEHOLDER";
	private int trialInDays = 15;
	public int daysLeft;
	
	
	private DesEncrypter des;
	
	/**
	 * If this fails, des stays null; checker's encrypt and decrypt calls then throw inside their
	 * catch blocks, so checker returns false.
	 */
	public TrialCheck(){
		try {
			des = new DesEncrypter(passPhrase);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public boolean checker(){
		
		String TAG = "TRIAL";
        try {
       	 File root = Environment.getExternalStorageDirectory();
            String path = root + fileName;  
            // Without writable external storage nothing is read and false is returned.
            if (root.canWrite()){

                File gpxfile = new File(path);
                String now = getNow();        	
                if(gpxfile.exists()==false){
                //first time
                String encrypted = null;
            	try {
					 encrypted = des.encrypt(now);
				} catch (Exception e) {
					e.printStackTrace();
				}
                
                File folder1 = new File(root + folderName);
                
                if (!folder1.exists()) {
                    folder1.mkdirs();
                }                

                if(encrypted != null){
                	writeStartDateToFile(gpxfile,  encrypted);
                	isWithinTrial(now);
                	return true;
                	
                }else{                	
                	Log.e(TAG, "Trial Check Error");
                	return false;
                }                
              }else{

              //read the stored start date
              FileReader gpxreader = new FileReader(gpxfile);
              BufferedReader in = new BufferedReader(gpxreader);
              String input = in.readLine();
              
              String startDate = null;
              
              try {
            	  startDate = des.decrypt(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
              
              if(startDate != null){    
            	  if (isTrialInvalid(startDate)){
            		return false;
            	  }else{
            		return isWithinTrial(startDate);	  
            	  } 
              }else{                          		
              	// An undecryptable file is replaced with a new start date, but this branch still
              	// reaches the final return false; a later call reads the new date.
              	gpxfile.delete();
              	String encrypted = null;
              	try {
					 encrypted = des.encrypt(now);
				} catch (Exception e) {
					e.printStackTrace();
				}                
                if(encrypted != null){
                	writeStartDateToFile(gpxfile,  encrypted);
                	isWithinTrial(now);
                	Log.e(TAG, "Trial Check Error");
                }
              }
            } 
           }       	
       	} catch (IOException e) {
       		Log.e(TAG, "Could not write file " + e.getMessage());
       	}
        return false;

	}
	
	private boolean writeStartDateToFile(File gpxfile, String text){
		boolean ok = false;
		try {
	        FileWriter gpxwriter = new FileWriter(gpxfile);
	        BufferedWriter out = new BufferedWriter(gpxwriter);
	        out.write(text);
	        out.close();
	        ok = true;			
		} catch (IOException e) {
			e.printStackTrace();
		}
        return ok;
	}
	
	/**
	 * The start date is stored as this epoch-millisecond string. Long.valueOf reads it back and
	 * throws NumberFormatException on other text, which checker does not catch.
	 */
	public String getNow(){
		return String.valueOf(Calendar.getInstance().getTimeInMillis());
	}
	
	/**
	 * True when the stored start is later than the current time, e.g. after the device clock was
	 * set back.
	 */
	public boolean isTrialInvalid(String startDate){
		long startDtLong = Long.valueOf(startDate);
		Calendar startDt = Calendar.getInstance(); 
		Date now = startDt.getTime();		
		startDt.setTimeInMillis(startDtLong);		
	    return now.before(startDt.getTime());		
	}
	
	public boolean isWithinTrial(String startDate){
		long startDtLong = Long.valueOf(startDate);
		Calendar startDt = Calendar.getInstance(); 
		Date now = startDt.getTime();
		startDt.setTimeInMillis(startDtLong);		
		
		// Adds 15 calendar days. daysLeft is the remaining time divided by 86,400,000 ms and
		// rounded down, so 4 days 18 hours left gives 4. Past the end, daysLeft keeps its previous
		// value and false is returned.
		startDt.add(Calendar.DAY_OF_MONTH, trialInDays);
		Date endDate = startDt.getTime();
		boolean ok = false;
		
		if(endDate.after(now)){
			long diff = endDate.getTime() - now.getTime();
			daysLeft = (int) (diff/(1000 * 60 * 60 * 24));  
			ok = true;
		}
		return ok;		
	}



}
