/*
 * A dialog that lets the user switch a task's repetition off or on, set a repeat count through a
 * number picker, choose an interval type from a spinner, and pick the next due date. The working
 * rule lives in tRepeat, while the count and the next due Date are kept as the tags of the value
 * and btnNextDue buttons. On Set, writeRepeatRule builds a fresh TaskRepeat from those tags and
 * the spinner and passes it to the registered OnMyDialogResult, or passes null when "no repeat" is
 * checked. For a task with a nonzero masterId, the shown next date comes from the master task's
 * lastRepeat; otherwise it is computed from the task's due date through DateUtil.getNextDate.
 */
package com.obbemex.tasksntodos.UI;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Task.TaskRepeat;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import library.NumberPicker;
import library.NumberPickerDialog;

public class RepeatDialog extends Dialog {

    /**
     * Each constant is both a spinner position and the repeat type stored for that position, so
     * selecting position 2 stores INTERVAL_MONTHS.
     */
    public final static int INTERVAL_DAYS = 0;
    public final static int INTERVAL_WEEKS = 1;
    public final static int INTERVAL_MONTHS = 2;
    public final static int INTERVAL_DAYS_IN_WEEKDAYS = 3;

    private LinearLayout llRepeat;
    private RadioButton rbNoRepeat;
    private RadioButton rbRepeat;
    /**
     * Its tag holds the repeat count as an Integer, and writeRepeatRule reads the count back from
     * that tag.
     */
    private Button value;
    private Spinner interval;

    private RadioGroup rgRepeat;

    private OnMyDialogResult mDialogResult;
    private Button btnSet;
    private Button btnCancel;
    /**
     * The working rule whose unit and type follow the widgets; OKListener replaces it with the
     * object returned by writeRepeatRule.
     */
    private TaskRepeat tRepeat;
    private CTask cTask;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Its tag holds the next due Date that is saved on Set, and its text is the same date
     * formatted with sdf.
     */
    private Button btnNextDue;
    private DAO dh;

    public RepeatDialog(Context context, CTask cTask, DAO dh) {
        super(context, R.style.Theme_CustomTheme);
        this.cTask = cTask;
        this.dh = dh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_repeat);
        // Must exist before setRepeatValue(1) below, which writes its unit and reads its type.
        tRepeat = new TaskRepeat();

        value = (Button) findViewById(R.id.repeatValue);
        interval = (Spinner) findViewById(R.id.repeatInterval);
        btnNextDue = (Button) findViewById(R.id.btnNextDue);

        rgRepeat = (RadioGroup) findViewById(R.id.rgRepeat);
        llRepeat = (LinearLayout) findViewById(R.id.llRepeats);
        rbNoRepeat = (RadioButton) findViewById(R.id.rbNoRepeat);
        rbRepeat = (RadioButton) findViewById(R.id.rbRepeat);

        btnSet = (Button) findViewById(R.id.btnSet);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // Seeds the value tag before any click can read it and computes a first next due date.
        setRepeatValue(1);

        value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatValueClick();
            }
        });

        btnSet.setOnClickListener(new OKListener());

        btnCancel.setOnClickListener(new CancelListener());

        // Toggling only shows or hides the repeat settings; the count and interval are kept but
        // ignored on Set while No repeat is checked.
        rgRepeat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.rbNoRepeat:
                        rbNoRepeat.setSelected(true);
                        llRepeat.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
                        llRepeat.setVisibility(View.GONE);
                        break;

                    case R.id.rbRepeat:
                        rbRepeat.setSelected(true);
                        llRepeat.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                        llRepeat.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Runs after the radio listener is attached, so a change of checked button made here goes
        // through that listener and updates llRepeat's visibility.
        readRepeatRule();

        btnNextDue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the task's due date unless a date is already stored in the
                // button tag.
                Date dt = cTask.getDueDate();
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);

                // If we have override
                Date setDt = (Date) btnNextDue.getTag();
                if (setDt != null)
                    cal.setTime(setDt);

                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Starts from the current time and replaces only the year, month and day,
                        // so the stored Date keeps the current time of day.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        btnNextDue.setText(sdf.format(cal.getTime()));
                        btnNextDue.setTag(cal.getTime());
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
            }
        });

        // Picking another interval type recomputes the next due date from the task's due date,
        // which replaces any date chosen by hand. The spinner's first report after layout names
        // the type already set, so it keeps the date shown.
        interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The previous type is kept so that a refresh happens only on a real change.
                int type = tRepeat.getRepeat_type();
                switch (position) {
                    case INTERVAL_DAYS:
                        tRepeat.setRepeat_type(INTERVAL_DAYS);
                        break;
                    case INTERVAL_WEEKS:
                        tRepeat.setRepeat_type(INTERVAL_WEEKS);
                        break;
                    case INTERVAL_MONTHS:
                        tRepeat.setRepeat_type(INTERVAL_MONTHS);
                        break;
                    case INTERVAL_DAYS_IN_WEEKDAYS:
                        tRepeat.setRepeat_type(INTERVAL_DAYS_IN_WEEKDAYS);
                        break;
                }

                if (tRepeat.getRepeat_type() != type) {
                    refreshNextDue();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Runs last, so for a task with a nonzero masterId it overrides the dates set by
        // setRepeatValue and readRepeatRule with the master task's lastRepeat, read as
        // milliseconds.
        if (cTask.masterId != 0) {
            Date nextDueDate = new Date();
            CTask ctask = dh.getCTaskByLocalId((int) cTask.masterId);
            nextDueDate.setTime(ctask.lastRepeat);
            btnNextDue.setText(sdf.format(nextDueDate));
            btnNextDue.setTag(nextDueDate);
        } else {
            refreshNextDue();
        }
    }

    /**
     * Always recomputes from the task's due date with the current unit and type, and overwrites
     * the tag, so a date picked by hand is discarded.
     */
    private void refreshNextDue() {
        Date dt = cTask.getDueDate();
        Date nextDueDt = DateUtil.getNextDate(dt, tRepeat.getUnit(), tRepeat.getRepeat_type());
        btnNextDue.setText(sdf.format(nextDueDt));
        btnNextDue.setTag(nextDueDt);
    }

    private class CancelListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }

    }

    private class OKListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Without a registered listener the dialog just closes and reports nothing.
            if (mDialogResult != null) {
                if (rgRepeat.getCheckedRadioButtonId() == R.id.rbNoRepeat) {
                    // A null result means repetition is switched off.
                    mDialogResult.finish(null);

                } else {
                    // Rebuilt from the widgets, so the saved next date is whatever the button tag
                    // holds, including a date picked by hand.
                    tRepeat = writeRepeatRule();
                    mDialogResult.finish(tRepeat);
                }
            }

            // Dismissed whether or not a result was delivered.
            dismiss();
        }

    }

    /**
     * Updates the label, the tag and tRepeat together so they stay in step, then recomputes the
     * next due date.
     */
    private void setRepeatValue(int newValue) {
        value.setText(ContextManager.getResources().getString(R.string.repeat_every,
                newValue));
        value.setTag(newValue);
        tRepeat.setUnit(newValue);

        refreshNextDue();
    }

    protected void repeatValueClick() {
        // The tag must already hold an Integer, which setRepeatValue(1) in onCreate ensures.
        final int tagValue = (Integer) value.getTag();

        final Runnable openDialogRunnable = new Runnable() {
            public void run() {
                int dialogValue = tagValue;

                // A count of zero opens the picker at 1 instead.
                if (dialogValue == 0)
                    dialogValue = 1;

                NumberPickerDialog d = new NumberPickerDialog(getOuterClass()
                        .getContext(), new NumberPickerDialog.OnNumberPickedListener() {

                    @Override
                    public void onNumberPicked(NumberPicker view,
                                               int number) {
                        // The picked number goes through setRepeatValue, which updates the label,
                        // the tag and the next due date.
                        setRepeatValue(number);
                    }

                }, ContextManager.getResources().getString(R.string.repeat_interval_prompt),
                        dialogValue, 1, 1, 365);

                d.show();

            }
        };

        // Runs at once on the calling thread; nothing is posted or deferred.
        openDialogRunnable.run();
    }

    /**
     * Gives the anonymous listener code the dialog instance, so it can use the dialog's context.
     */
    private RepeatDialog getOuterClass() {
        return RepeatDialog.this;
    }

    /**
     * Must be called before Set is pressed for any result to be delivered.
     */
    public void setDialogResult(OnMyDialogResult dialogResult) {
        mDialogResult = dialogResult;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Copies cTask.repeat into the widgets and tRepeat; with no stored rule it checks No repeat
     * and uses a count of 1 and INTERVAL_DAYS.
     */
    public void readRepeatRule() {
        TaskRepeat repeat = cTask.repeat;

        if (cTask.repeat == null) {
            rbNoRepeat.setChecked(true);
            tRepeat.setUnit(1);
            tRepeat.setRepeat_type(INTERVAL_DAYS);

        } else {
            rbRepeat.setChecked(true);
            // This refresh still uses tRepeat's old type, which is why refreshNextDue is called
            // again after the type is set below.
            setRepeatValue(repeat.getUnit());

            // INTERVAL_DAYS and unknown types fall to default, which leaves the spinner and
            // tRepeat's type at their current values.
            switch (repeat.getRepeat_type()) {
                case INTERVAL_WEEKS:
                    interval.setSelection(INTERVAL_WEEKS);
                    tRepeat.setRepeat_type(INTERVAL_WEEKS);
                    break;
                case INTERVAL_MONTHS:
                    interval.setSelection(INTERVAL_MONTHS);
                    tRepeat.setRepeat_type(INTERVAL_MONTHS);
                    break;
                case INTERVAL_DAYS_IN_WEEKDAYS:
                    interval.setSelection(INTERVAL_DAYS_IN_WEEKDAYS);
                    tRepeat.setRepeat_type(INTERVAL_DAYS_IN_WEEKDAYS);
                    break;

                default:
                    break;
            }

            // Recomputes with both unit and type now taken from the stored rule.
            refreshNextDue();
        }
    }

    /**
     * Builds a new rule rather than reusing tRepeat: count from the value tag, next date from the
     * btnNextDue tag, and type from the spinner position.
     */
    public TaskRepeat writeRepeatRule() {
        tRepeat = new TaskRepeat();
        // The tag holds an Integer; it goes through toString and parseInt to get back to an int.
        tRepeat.setUnit(Integer.parseInt(value.getTag().toString()));
        tRepeat.setNextDate((Date) btnNextDue.getTag());

        switch (interval.getSelectedItemPosition()) {
            case INTERVAL_DAYS:
                tRepeat.setRepeat_type(INTERVAL_DAYS);
                break;
            case INTERVAL_WEEKS:
                tRepeat.setRepeat_type(INTERVAL_WEEKS);
                break;
            case INTERVAL_MONTHS:
                tRepeat.setRepeat_type(INTERVAL_MONTHS);
                break;
            case INTERVAL_DAYS_IN_WEEKDAYS:
                tRepeat.setRepeat_type(INTERVAL_DAYS_IN_WEEKDAYS);
                break;

            default:
                break;
        }

        return tRepeat;
    }

    /**
     * finish receives the new rule, or null when repetition is switched off.
     */
    public interface OnMyDialogResult {
        void finish(TaskRepeat repeat);
    }

}
