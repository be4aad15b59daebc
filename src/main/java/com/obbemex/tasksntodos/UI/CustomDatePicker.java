/*
 * Presents a themed DatePicker dialog that starts at the date given as an RFC 3339 string, or at
 * today when that string is null. OK reports the chosen day as a Date at local midnight, and None
 * reports null. Either button then dismisses the dialog, and the callback is optional because both
 * listeners check it for null.
 */
package com.obbemex.tasksntodos.UI;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class CustomDatePicker extends Dialog {

	private DatePicker dp;
	private String mDate;
	
	public CustomDatePicker(Context context, String date) {
		super(context, R.style.Theme_CustomTheme);
		mDate = date;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_picker);
		
		dp = (DatePicker) findViewById(R.id.dp);
		Button btnCancel = (Button) findViewById(R.id.btnNone);
		Button btnOK = (Button) findViewById(R.id.btnSet);
		
		int mYear;
		int mMonth;
		int mDay;
		
		if(mDate != null){
			Date date = DateUtil.parseRFC3339(mDate);
			// Date.getYear counts years from 1900, so 1900 is added; getMonth is zero-based, the
			// same as DatePicker, so it is passed unchanged.
			mYear = date.getYear() + 1900;
			mMonth = date.getMonth();
			mDay = date.getDate();
		}else{
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}
		
		// No date-changed listener is given; the picked values are read from the picker when OK is
		// pressed.
		dp.init(mYear, mMonth, mDay, null);
		btnOK.setOnClickListener(new OKListener());
		btnCancel.setOnClickListener(new NotOkListener());
	}

    private OnMyDialogResult mDialogResult;
    public void setDialogResult(OnMyDialogResult dialogResult){
    	mDialogResult = dialogResult;
    }
    
    public interface OnMyDialogResult{void finish(Date result);}
	
    private class NotOkListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
    		if(mDialogResult != null){
    			mDialogResult.finish(null);
    		}
			CustomDatePicker.this.dismiss();
		}
    }
    
    private class OKListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
    		if(mDialogResult != null){
    			// This Date constructor expects the year minus 1900 and a zero-based month, and it
    			// sets the time to local midnight of that day.
    			Date d = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth());
    			mDialogResult.finish(d);
    		}
			CustomDatePicker.this.dismiss();
		}
    }
}
