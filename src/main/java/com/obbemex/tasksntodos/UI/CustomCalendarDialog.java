/*
 * Shows a due-date picker dialog built on an ACalendar view, with shortcut buttons for none,
 * today, tomorrow and next week. Every way of choosing, including a date picked on the calendar,
 * reports the result through the OnMyDialogResult callback and then dismisses the dialog. The
 * callback has no null check, so setDialogResult must be called before the user can choose. A
 * checkbox keeps the SHOWONADD flag in the default shared preferences; it is read as true when no
 * value is stored.
 */
package com.obbemex.tasksntodos.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.examples.ACalendar;
import com.obbemex.tasksntodos.R;

import java.util.Calendar;
import java.util.Date;

public class CustomCalendarDialog extends Dialog {
    /**
     * Preference key behind the checkbox; a missing value counts as true.
     */
    public static final String SHOWONADD = "SHOWONADD";
    private ACalendar acal;
    private Button btnNone;
    private Button btnToday;
    private Button btnTomorrow;
    private Button btnNextWeek;
    private SharedPreferences sp;

    private Date date;
    private CheckBox chkShowOnAdd;
    
    public CustomCalendarDialog(Context context, Date date) {
        super(context);
        this.date = date;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android only accepts window feature requests
        // before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_acalendar);
        acal = (ACalendar) findViewById(R.id.calendar);
        btnNone = (Button) findViewById(R.id.btnNone);
        btnToday = (Button) findViewById(R.id.btnToday);
        btnTomorrow = (Button) findViewById(R.id.btnTomorrow);
        btnNextWeek = (Button) findViewById(R.id.btnNextWeek);
        chkShowOnAdd = (CheckBox) findViewById(R.id.chkQuickAdd);
        
        // With a null date, the calendar is left in whatever state it starts in.
        if(date != null)
            initCalendarDate();
        
        acal.setDialogResult(new ACalendar.OnMyDialogResult(){
            @Override
            public void finish(Date _date) {
                // The picked date is stored as well as passed on, so this dialog's date field
                // matches what the caller got.
                date = _date;
                mDialogResult.finish(date);
                dismiss();
            }
        });        
        
        // The box is only ticked here, never unticked, so with false stored it stays in the
        // layout's default state.
        if(sp.getBoolean(SHOWONADD, true))
            chkShowOnAdd.setChecked(true);
        
        btnNone.setOnClickListener(onNoneClickListener);
        btnToday.setOnClickListener(onTodayClick);
        btnTomorrow.setOnClickListener(onTomorrowClick);
        btnNextWeek.setOnClickListener(onNextWeekClick);
        
        chkShowOnAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes the choice to storage synchronously each time the box changes.
                if(isChecked)sp.edit().putBoolean(SHOWONADD, true).commit();
                else sp.edit().putBoolean(SHOWONADD, false).commit();
                
            }
        });
    }

    private OnMyDialogResult mDialogResult;

    private void initCalendarDate(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH counts from 0, so one is added: January is passed as 1.
        acal.setupViewItems(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR), true);
    }
    
    public void setDialogResult(OnMyDialogResult dialogResult) {
        mDialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish(Date date);
    }
    
    private View.OnClickListener onTodayClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            
            // The hour, minute and second are set to zero so the result falls at the start of
            // today.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            
            mDialogResult.finish(cal.getTime());
            dismiss();
        }
    };
    
    private View.OnClickListener onTomorrowClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            
            // add rolls over month and year bounds, so the last day of a month becomes the first
            // of the next.
            cal.add(Calendar.DATE, 1);
            
            mDialogResult.finish(cal.getTime());
            dismiss();
        }
    };
    
    private View.OnClickListener onNextWeekClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {

            Calendar cal = Calendar.getInstance();
            
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // Adding one WEEK_OF_MONTH moves the date forward seven days, even across a month end.
            cal.add(Calendar.WEEK_OF_MONTH, 1);
            
            mDialogResult.finish(cal.getTime());
            dismiss();
        }
    };
    
    private View.OnClickListener onSetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDialogResult.finish(date);
            dismiss();
        }
    };
    
    private View.OnClickListener onNoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // null means the due date is cleared.
            mDialogResult.finish(null);
            dismiss();
        }
    };
}
