/*
 * Lets the user choose a reminder date and time for a task and returns it as a Calendar. The
 * constructor keeps the caller's two Calendar objects. onCreate moves the due calendar to the
 * default reminder time and seeds the pickers and the result calendar either from an existing
 * reminder time or from that due date. On Set, setResults copies the picker values into the result
 * calendar, which is passed to the callback only if it is not in the past. The Off button reports
 * null.
 */
package com.obbemex.tasksntodos.UI;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomReminderDialog extends Dialog {
	private Button btnSet;	
	private DatePicker dpDate;
	private TimePicker tpTime;
	private Button btnOff;
	private Button btnCancel;
	private boolean is24Format=false;

	
	private OnMyDialogResult mDialogResult;
	private Calendar currCal;
	private Calendar due;
	/**
	 * Default reminder time taken from Options; it is static, so it is shared by all instances.
	 */
	private static int hour=Options.DEFAULT_HOUR, minute=Options.DEFAULT_MIN;
	private Long reminderTime;
	private Context mContext;
	
	
	/**
	 * cal and due belong to the caller and are changed in place: due gets the default time and cal
	 * becomes the returned result.
	 */
	public CustomReminderDialog(Context context, Calendar cal, Calendar due, Long reminderTime){
		super(context, R.style.Theme_CustomTheme);
		
		this.currCal = cal;
		this.due = due;
		this.reminderTime = reminderTime;
		mContext = context;
		
		is24Format = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("m24hour", false);
	}
	
	public CustomReminderDialog getThis(){
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
	       // Must come before setContentView, because window features cannot be requested after
	       // content is added.
	       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	
	       setContentView(R.layout.alarm_dialog);
	       
	       dpDate = (DatePicker)findViewById(R.id.dpDate);
	       tpTime = (TimePicker)findViewById(R.id.tpTime);
	       btnSet = (Button)findViewById(R.id.btnSet);
	       btnOff = (Button)findViewById(R.id.btnOffAlarm);
	       btnCancel = (Button)findViewById(R.id.btnCancel);
	       
	       TextView tvDueDate = (TextView)findViewById(R.id.date);
	       // Uses the default locale, so the month abbreviation follows the device language.
	       SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
	       tvDueDate.setText(mContext.getResources().getString(R.string.due_date) + ":" + sdf.format(due.getTime()));
	      

	       
	       btnSet.setOnClickListener(new OKListener());
	       btnOff.setOnClickListener(new NotOKListener());
	       
	       if(is24Format){
	    	   tpTime.setIs24HourView(true);
	       }
	       
	       // The cancel listener is attached only if the layout contains a view with this id.
	       if(btnCancel != null){
		       btnCancel.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// getThis reaches the outer dialog from inside the anonymous listener;
						// cancel closes without calling the callback.
						getThis().dismiss();				
					}
				});
		       }
	       
	       //Pick default time
	       due.set(Calendar.HOUR_OF_DAY, hour);
	       due.set(Calendar.MINUTE, minute);
	       due.set(Calendar.SECOND, 0);
	       // Seconds are zeroed first so the result calendar carries no leftover seconds from the
	       // caller's value.
	       currCal.setTime(due.getTime()); 
	       
	       // An existing reminder takes priority. Without one, the pickers show the due date at
	       // the default hour and minute.
	       if(reminderTime != null){
	    	   Calendar cr = Calendar.getInstance();
	    	   cr.setTimeInMillis(reminderTime);
		       
		       tpTime.setCurrentHour(cr.get(Calendar.HOUR_OF_DAY));
		       tpTime.setCurrentMinute(cr.get(Calendar.MINUTE));
		       dpDate.init(cr.get(Calendar.YEAR), cr.get(Calendar.MONTH), cr.get(Calendar.DAY_OF_MONTH), null);
		       
		       currCal.set(Calendar.YEAR, cr.get(Calendar.YEAR));
		       currCal.set(Calendar.MONTH, cr.get(Calendar.MONTH));
		       currCal.set(Calendar.DATE, cr.get(Calendar.DAY_OF_MONTH));
		       currCal.set(Calendar.HOUR_OF_DAY, cr.get(Calendar.HOUR_OF_DAY));
		       currCal.set(Calendar.MINUTE, cr.get(Calendar.MINUTE));
	       }else{

		       dpDate.init(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH), null);
		       tpTime.setCurrentHour(hour);
		       tpTime.setCurrentMinute(minute);
		       
		       currCal.set(Calendar.YEAR, due.get(Calendar.YEAR));
		       currCal.set(Calendar.MONTH, due.get(Calendar.MONTH));
		       currCal.set(Calendar.DATE, due.get(Calendar.DAY_OF_MONTH));
		       currCal.set(Calendar.HOUR_OF_DAY, due.get(Calendar.HOUR_OF_DAY));
		       currCal.set(Calendar.MINUTE, due.get(Calendar.MINUTE));
	       }
	       

	  }
	
	
	/**
	 * Returns true only when dt is strictly earlier than the current moment.
	 */
	public boolean isCurrentTimeOver(Date dt){
        Date now = Calendar.getInstance().getTime();
        
        return dt.before(now);
	}
	
	private class NotOKListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	
        	// Null tells the callback that the reminder is switched off.
        	if(mDialogResult != null){
        		mDialogResult.finish(null);
        	}			
        	
	 	   dismiss();				
		   }
     }
	
	private void setResults(){
        // Clearing focus applies a value still being typed into a picker field before it is read.
        tpTime.clearFocus();
		dpDate.clearFocus();	   
		int hour = tpTime.getCurrentHour();
		int min = tpTime.getCurrentMinute();
		int year = dpDate.getYear();
		// DatePicker months are zero-based, matching Calendar.MONTH, so no conversion is needed.
		int month = dpDate.getMonth();
		int day = dpDate.getDayOfMonth();
		
		currCal.set(Calendar.YEAR, year);
		currCal.set(Calendar.MONTH, month);
		currCal.set(Calendar.DATE, day);
		
		currCal.set(Calendar.HOUR_OF_DAY, hour);
		currCal.set(Calendar.MINUTE, min);
	}
	
	
	private class OKListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	boolean isSaved=false;
        	if(mDialogResult != null){
        		
        		setResults();	   
        		
        		// A time already past is rejected with a toast and the dialog stays open. For
        		// example, at 10:30 a pick of 10:15 today fails, while 10:45 succeeds.
        		if(!isCurrentTimeOver(currCal.getTime())){
        			mDialogResult.finish(currCal);
        			isSaved=true;
        		}else{
        			Toast.makeText(getContext(), mContext.getResources().getString(R.string.err_msg_alarm_failure), Toast.LENGTH_LONG).show();
        		}	        		
        	}
        	
        	// The dialog also stays open when no callback is registered, since isSaved remains
        	// false.
        	if(isSaved){
        		dismiss();	
        	}				
        }
     }
	
	public void setDialogResult(OnMyDialogResult dialogResult){
		mDialogResult = dialogResult;
	}
		
	public interface OnMyDialogResult{
		void finish(Calendar cal);
	}

}
