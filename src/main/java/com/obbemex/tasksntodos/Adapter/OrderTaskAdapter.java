/*
 * Backs a task list view in which each CTask in lTasks becomes a row with a checkbox, a title, a
 * notes or day-count line, a small date box and, in the all-lists mode, the name of its list.
 * getView binds a row and attaches two handlers that change the task in place: the date box opens
 * a calendar dialog to change the due date, and the checkbox marks the task completed or not. Both
 * handlers mark the task DAO.STATUS_MODIFIED, save it through the shared DAO, ask the task
 * fragment to reload the affected views and then start the sync service. Text sizes and the
 * day-count option are read from default shared preferences when the adapter is built.
 */
package com.obbemex.tasksntodos.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Alarm.AlarmService;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Fragment.TaskFragment;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.UI.CustomCalendarDialog;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.TaskSpannableBuilder;
import com.obbemex.tasksntodos.Util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderTaskAdapter extends BaseAdapter
{
    private static final String TAG = "OrderTaskAdapter";

    /**
     * The application context is used for preferences, resources and the row styles, while act is
     * kept separately because the calendar dialog and the day-count strings use the activity.
     */
    private Context ctx;
    /**
     * Section header this adapter renders; when it matches the overdue, urgent or today header,
     * rows get a highlighted background and a bold title, and null leaves rows plain.
     */
    private String key = null;
    private Activity act;
    private LayoutInflater inflater;
    private List<CTask> lTasks;
    private DAO dh;
    /**
     * When true, rows show their list name, and the fragment position lookups and reloads use -2
     * instead of the task's own list id.
     */
    private boolean isAll;
    private boolean isCollapsed = false;
    /**
     * Regular typeface is applied only when a row is inflated, so re-reading these in initFonts
     * reaches rows inflated afterwards.
     */
    private Typeface ROBOTO_TYPEFACE = ContextManager.getRobotoFont();
    private Typeface ROBOTO_BOLD_TYPEFACE = ContextManager.getRobotoBoldFont();

    /**
     * Every constructor takes the DAO from the static CloudTask.dh, so that must be set before the
     * adapter is built, and calls initPrettyTime, which needs ctx already assigned.
     */
    public OrderTaskAdapter(Activity act, List<CTask> lTasks) {
        this.ctx = act.getApplicationContext();
        this.act = act;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lTasks = lTasks;
        dh = CloudTask.dh;
        initPrettyTime();
    }

    public OrderTaskAdapter(Activity act, List<CTask> lTasks, boolean isCompleted) {
        this.ctx = act.getApplicationContext();
        this.act = act;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lTasks = lTasks;
        dh = CloudTask.dh;
        initPrettyTime();
    }

    public OrderTaskAdapter(boolean isAll, Activity act, List<CTask> lTasks) {
        this.ctx = act.getApplicationContext();
        this.act = act;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lTasks = lTasks;
        dh = CloudTask.dh;
        this.isAll = isAll;
        initPrettyTime();
    }

    /**
     * Used for grouped sections, where key picks the row highlight described on the key field.
     */
    public OrderTaskAdapter(boolean isAll, String key, Activity act, List<CTask> lTasks) {
        this.ctx = act.getApplicationContext();
        this.act = act;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lTasks = lTasks;
        dh = CloudTask.dh;
        this.isAll = isAll;
        this.key = key;
        initPrettyTime();
    }

    public void initFonts() {
        ROBOTO_TYPEFACE = ContextManager.getRobotoFont();
        ROBOTO_BOLD_TYPEFACE = ContextManager.getRobotoBoldFont();
    }

    /**
     * Shared by all rows; CAL and SDF are reused on every getView call, and SimpleDateFormat and
     * Calendar keep internal state, so binding must stay on one thread.
     */
    private TimeUtils TU;
    private Calendar CAL;
    private SimpleDateFormat SDF;
    private boolean isShowDays = false;
    /**
     * Preference index: 0 makes rows smaller, 2 larger, and any other value keeps the sizes from
     * the layout; the float fields below hold the pixel values getView applies.
     */
    private int textSize = Constants.TEXT_SIZE.MEDIUM.value();
    private float text_size_extra_small;
    private float text_size_extra_double_small;
    private float text_size_small;
    private float text_size_normal;
    private float text_size_large;

    /**
     * SDF formats as day then short month name, for example 5-Mar. mTextSize is stored as a
     * string, so Integer.parseInt throws NumberFormatException if it holds anything but a number.
     * Sizes are read as whole pixels and later applied with COMPLEX_UNIT_PX, so they are not
     * scaled a second time.
     */
    public void initPrettyTime() {
        TU = new TimeUtils();
        CAL = Calendar.getInstance();
        SDF = new SimpleDateFormat("d-MMM");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.isShowDays = sp.getBoolean("mShowDays",true);
        this.textSize = Integer.parseInt(sp.getString("mTextSize", String.valueOf(Constants.TEXT_SIZE.MEDIUM.value())));

        /*set text size based on font size*/
        this.text_size_extra_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_small);
        this.text_size_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_small);
        this.text_size_normal = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_normal);
        this.text_size_large = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_large);
        this.text_size_extra_double_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_double_small);
    }

    public void toogleVisibility() {
        if (isCollapsed) {
            isCollapsed = false;
            notifyDataSetChanged();
        } else {
            isCollapsed = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Removes from the same list object the adapter was given, with no copy made, so the caller's
     * list shrinks too; List.remove finds c by equals.
     */
    public void removeItem(CTask c) {
        lTasks.remove(c);
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new list reference, so later edits to the old list no longer reach the adapter.
     */
    public void changeData(List<CTask> lTasks) {
        this.lTasks = lTasks;
        notifyDataSetChanged();
    }

    public List<CTask> getCollection() {
        return lTasks;
    }

    @Override
    public int getCount() {
        return lTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return lTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it does not follow a task when the list is reordered or
        // replaced.
        return position;
    }

    public OrderTaskAdapter getOuterClass() {
        return OrderTaskAdapter.this;
    }

    /* Returns val increased by 20 percent, rounded to the nearest integer */
    public int getInc(int val) {
        // Integer arithmetic: for 12, (240 + 10) / 100 = 2, giving 14; for 7, (140 + 10) / 100 =
        // 1, giving 8.
        return ((val * 20) + 10) / 100 + val;
    }

    /**
     * Holds a row's child views so findViewById runs only when the row is first inflated; it is
     * stored as the row's tag.
     */
    public static class ViewHolder {
        public CheckBox chkTask;
        public TextView tvTop;
        public TextView tvBot;
        public TextView tvDay;
        public TextView tvDate;
        public TextView tvList;
        public LinearLayout llDate;
        public LinearLayout rowBody;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;

        // Only new rows get typefaces and text sizes here; recycled rows keep what was set when
        // they were inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.task_item, null);

            holder.chkTask = (CheckBox) convertView.findViewById(R.id.chkTask);
            holder.tvTop = (TextView) convertView.findViewById(R.id.tvTop);
            holder.tvBot = (TextView) convertView.findViewById(R.id.tvBottom);
            holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.llDate = (LinearLayout) convertView.findViewById(R.id.date);
            holder.rowBody = (LinearLayout) convertView.findViewById(R.id.rowBody);
            holder.tvList = (TextView) convertView.findViewById(R.id.tvList);

            holder.tvTop.setTypeface(ROBOTO_TYPEFACE);
            holder.tvBot.setTypeface(ROBOTO_TYPEFACE);
            holder.tvDay.setTypeface(ROBOTO_TYPEFACE);
            holder.tvDate.setTypeface(ROBOTO_TYPEFACE);
            holder.tvList.setTypeface(ROBOTO_TYPEFACE);

            /*set text-size based on user settings*/
            switch (textSize){
                // Case 0 shrinks the three lines to small, extra small and extra double small;
                // case 2 raises the title to large and the two lower lines to normal and small.
                case 0:
                    holder.tvTop.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_small);
                    holder.tvBot.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_extra_small);
                    holder.tvList.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_extra_double_small);
                    break;
                case 1:/*it is already set based on xml layout*/
                    break;
                case 2:
                    holder.tvTop.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_large);
                    holder.tvBot.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_normal);
                    holder.tvList.setTextSize(TypedValue.COMPLEX_UNIT_PX,text_size_small);
                    break;
                default:
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final CTask tw = lTasks.get(position);
        final Task task  = tw.getTask();
        final String dt = task.due;

        // Only these three headers change the row, with today reusing the overdue background; any
        // other key leaves the layout's background.
        if(key != null){
            if(key.equalsIgnoreCase(Constants.header_overdue)){
                holder.rowBody.setBackgroundResource(R.drawable.list_selector_overdue);
                holder.tvTop.setTypeface(ROBOTO_BOLD_TYPEFACE, Typeface.BOLD);
            }
            else if(key.equalsIgnoreCase(Constants.header_urgent)){
                holder.rowBody.setBackgroundResource(R.drawable.list_selector_urgent);
                holder.tvTop.setTypeface(ROBOTO_BOLD_TYPEFACE, Typeface.BOLD);
            }
            else if(key.equalsIgnoreCase(Constants.header_today)){
                holder.rowBody.setBackgroundResource(R.drawable.list_selector_overdue);
                holder.tvTop.setTypeface(ROBOTO_BOLD_TYPEFACE, Typeface.BOLD);
            }
        }

        // Cleared first so day-count text left by a recycled row does not survive; the visibility
        // check further down relies on this line staying empty unless the due-date branch fills
        // it.
        holder.tvBot.setText("");

        // A completed date takes precedence over the due date: the box then shows the completion
        // year on top and the day-month below, and it cannot be clicked.
        String compDate = task.completed;
        if (compDate != null) {
            Date compDt = TU.parseRFC3339(compDate);
            holder.llDate.setVisibility(View.VISIBLE);
            CAL.setTime(compDt);
            holder.tvDay.setText(String.valueOf(CAL.get(Calendar.YEAR)));
            holder.tvDate.setText(SDF.format(compDt));
            holder.tvDay.setTextAppearance(ctx, R.style.Calendar_Completed);
            holder.tvDay.setBackgroundResource(R.drawable.cal_top_completed);
            // A recycled row may still hold the date listener of the task it showed before.
            holder.tvDate.setOnClickListener(null);
            holder.tvDate.setClickable(false);
        } else if (dt != null) {
            holder.llDate.setVisibility(View.VISIBLE);
            Date date = TU.parseRFC3339(dt);

            // The day-count line is filled only when there are no notes, because notes take tvBot
            // later. Differences of 0 and 1 produce no text; for -3 the past string gets 3, and
            // for 5 the due string gets 5.
            if (task.notes == null && isShowDays) {
                int days = TU.getDifferenceInDays(date);
                if (days < 0 || days > 1) {
                    String pretty = null;
                    if (days < 0) {
                        if (days < 0)
                            days = -days;
                        pretty = act.getResources().getString(R.string.past_in_days, days);
                    } else {
                        pretty = act.getResources().getString(R.string.due_in_days, days);
                    }
                    holder.tvBot.setText(pretty);
                }
            }

            // Date.getDay gives the weekday as 0 to 6 with Sunday as 0, which DateUtil turns into
            // the name shown on top of the box.
            String mDay = DateUtil.getDayInEnglish(date.getDay());
            holder.tvDay.setText(mDay);
            holder.tvDate.setText(SDF.format(date));
            holder.tvDay.setBackgroundResource(R.drawable.cal_top);
            // Undoes the completed style a recycled row may carry.
            holder.tvDay.setTextAppearance(ctx, R.style.WDay);
            holder.tvDay.setTypeface(ROBOTO_TYPEFACE);

            // A new listener is set on every bind, replacing whatever a recycled row carried, and
            // it reads tw.getTask().due when clicked, so the dialog opens on the due date stored
            // at that moment.
            holder.tvDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date d = TU.parseRFC3339(tw.getTask().due);
                    CustomCalendarDialog ccd = new CustomCalendarDialog(act, d);
                    ccd.setDialogResult(new CustomCalendarDialog.OnMyDialogResult() {
                        @Override
                        public void finish(Date date) {
                            // A null result from the dialog clears the due date; otherwise the
                            // date is saved as an RFC 3339 UTC string.
                            if (date != null) {
                                tw.getTask().due = DateUtil.DateToRFC3339Zulu(date);
                            } else {
                                tw.getTask().due = null;
                            }

                            tw.status = DAO.STATUS_MODIFIED;
                            tw.getTask().updated = DateUtil.RFC3339Now();
                            dh.updateTask(tw);
                            // The row's position is looked up before the reloads, and
                            // reloadPositionInList gets that earlier index; the task's own list
                            // view and the all-lists view (-2) are reloaded in either mode.
                            int pos;
                            if (isAll) {
                                pos = ContextManager.getTaskFragment().getPositionAtView(-2,tw.id);
                            }else{
                                pos = ContextManager.getTaskFragment().getPositionAtView(tw.lid,tw.id);
                            }
                            ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
                            ContextManager.getTaskFragment().reloadViewAt2(-2);

                            if (isAll) {
                                ContextManager.getTaskFragment().reloadPositionInList(-2, pos);
                            }else{
                                ContextManager.getTaskFragment().reloadPositionInList(tw.lid,pos);
                            }
                            // Sync starts only after the local save above.
                            ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
                        }
                    });
                    ccd.show();
                }
            });


        } else {
            // With neither a completed nor a due date, the box is hidden.
            holder.llDate.setVisibility(View.GONE);
        }

        // In date or completion sort orders the date box is hidden whatever the branches above
        // decided; Options.criteria is global, so a change there shows only on the next redraw.
        if (Options.criteria.getSortType() == Criterion.SORTTYPE.BYDATE_ASC ||
                Options.criteria.getSortType() == Criterion.SORTTYPE.BYDATE_DESC ||
                Options.criteria.getSortType() == Criterion.SORTTYPE.BYCOMPLETE_ASC ||
                Options.criteria.getSortType() == Criterion.SORTTYPE.BYCOMPLETE_DESC) {
            holder.llDate.setVisibility(View.GONE);
        }

        holder.tvTop.setText(TaskSpannableBuilder.buildTaskTitle(ctx,lTasks.get(position)));
        // Notes replace any day-count text; without notes, tvBot is shown only if the due-date
        // branch put text in it.
        if (task.notes != null) {
            holder.tvBot.setVisibility(View.VISIBLE);
            holder.tvBot.setText(task.notes);
        } else {
            if (holder.tvBot.getText().length() == 0) {
                holder.tvBot.setVisibility(View.GONE);
            } else {
                holder.tvBot.setVisibility(View.VISIBLE);
            }
        }

        // Clear the tag so the listener ignores the programmatic check change
        if (task.status.equalsIgnoreCase(CTask.CONST_COMPLETED)) {
            holder.chkTask.setTag(null);
            holder.chkTask.setChecked(true);
            holder.chkTask.setTag(tw.id);
            // Strike-through is added to the existing flags for completed tasks, while the other
            // branch sets the flags outright to anti-alias and kerning, which also drops
            // strike-through left from a recycled row.
            holder.tvTop.setPaintFlags(holder.tvTop.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvBot.setPaintFlags(holder.tvTop.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            int color = ContextManager.getColor(R.color.taskCompleted);
            holder.tvTop.setTextColor(color);
            holder.tvBot.setTextColor(color);

        } else {
            holder.chkTask.setTag(null);
            holder.chkTask.setChecked(false);
            holder.chkTask.setTag(tw.id);
            holder.tvTop.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            holder.tvBot.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

            int color = ContextManager.getColor(R.color.taskIncompleted);
            holder.tvTop.setTextColor(color);
            holder.tvBot.setTextColor(color);
        }

        // The list name comes from the static TaskFragment.TASKLISTS keyed by the task's list id
        // and is shown in parentheses, for example (Groceries).
        if(isAll) {
            if(holder.tvList != null) {
                CTaskList ctl = TaskFragment.TASKLISTS.get(tw.getLid());

                if (ctl != null) {
                    String listName = "(" + ctl.getTaskList().title + ")";
                    holder.tvList.setText(listName);
                    holder.tvList.setVisibility(View.VISIBLE);
                }
            }
        }else{
            if(holder.tvList != null) {
                holder.tvList.setVisibility(View.GONE);
            }
        }

        // Final copy so the anonymous listener can reach this row's views.
        final ViewHolder finalHolder = holder;
        // The listener is replaced on each bind and captures position, so it edits the task at
        // that index of lTasks at the time of the click. The null-tag check skips the calls that
        // setChecked makes during binding.
        holder.chkTask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getTag() != null) {
                    if (isChecked) {
                        finalHolder.tvTop.setPaintFlags(finalHolder.tvTop.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        finalHolder.tvBot.setPaintFlags(finalHolder.tvTop.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        int color = ContextManager.getColor(R.color.taskCompleted);
                        finalHolder.tvTop.setTextColor(color);
                        finalHolder.tvBot.setTextColor(color);

                        // Completing stamps completed with RFC3339Now2 and updated with
                        // RFC3339Now, sets the status string to completed and marks the wrapper
                        // modified before saving.
                        CTask tw = lTasks.get(position);
                        Task task = tw.getTask();
                        task.completed = DateUtil.RFC3339Now2();
                        task.status = "completed";
                        task.updated = DateUtil.RFC3339Now();

                        tw.status = DAO.STATUS_MODIFIED;
                        // A pending reminder is cancelled and all its fields zeroed before saving,
                        // so the stored task carries no reminder; tasks with reminderTime 0 skip
                        // this.
                        if (tw.reminderTime > 0) {
                            AlarmService.cancelAlarm(ctx, tw);
                            tw.reminderHour = 0;
                            tw.reminderTime = 0;
                            tw.reminderMins = 0;
                            tw.reminderOffset = 0;
                        }

                        CloudTask.dh.updateTask(tw);
                        Log.d("SYNC_SERVICE","CHECKED");

                        // In the all-lists mode the fragment work runs on two new threads, one for
                        // the all view and its position and one for the task's own list; otherwise
                        // the task's list is reloaded on the current thread and only the all view
                        // goes to a thread.
                        if (isAll) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int pos = ContextManager.getTaskFragment().getPositionAtView(-2,tw.id);
                                    ContextManager.getTaskFragment().reloadViewAt2(-2);
                                    ContextManager.getTaskFragment().reloadPositionInList(-2, pos);
                                }
                            }).start();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
                                }
                            }).start();
                        } else {
                            int pos = ContextManager.getTaskFragment().getPositionAtView(tw.lid,tw.id);
                            ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
                            ContextManager.getTaskFragment().reloadPositionInList(tw.lid, pos);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContextManager.getTaskFragment().reloadViewAt2(-2);
                                }
                            }).start();
                        }

                        ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);

                    } else {
                        finalHolder.tvTop.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                        finalHolder.tvBot.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

                        int color = ContextManager.getColor(R.color.taskIncompleted);
                        finalHolder.tvTop.setTextColor(color);
                        finalHolder.tvBot.setTextColor(color);

                        // Unchecking sets status needsAction, clears completed and refreshes
                        // updated; a reminder cleared on completion is not restored.
                        CTask tw = lTasks.get(position);
                        Task task = tw.getTask();
                        task.status = "needsAction";
                        task.completed = null;
                        task.updated = DateUtil.RFC3339Now();

                        tw.status = DAO.STATUS_MODIFIED;
                        CloudTask.dh.updateTask(tw);
                        Log.d("SYNC_SERVICE","UNCHECKED");

                        // Same reload split as in the completion branch.
                        if (isAll) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int pos = ContextManager.getTaskFragment().getPositionAtView(-2,tw.id);
                                    ContextManager.getTaskFragment().reloadViewAt2(-2);
                                    ContextManager.getTaskFragment().reloadPositionInList(-2, pos);
                                }
                            }).start();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
                                }
                            }).start();
                        } else {
                            int pos = ContextManager.getTaskFragment().getPositionAtView(tw.lid,tw.id);
                            ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
                            ContextManager.getTaskFragment().reloadPositionInList(tw.lid, pos);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ContextManager.getTaskFragment().reloadViewAt2(-2);
                                }
                            }).start();
                        }

                        ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);

                    }

                }
            }
        });

        return convertView;
    }

    /**
     * Short toast shown on the application context.
     */
    public void T(String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

}
