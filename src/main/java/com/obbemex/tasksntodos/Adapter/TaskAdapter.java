/*
 * Binds CTask rows into the task_item layout, one row per element of lTasks, and reuses inflated
 * rows through ViewHolder tags. Each row shows the title, then the notes or a day count, a
 * calendar-style date block, an optional list name, and a checkbox that follows the task's status.
 * Tapping the date opens a calendar dialog. The new due date is written through the DAO, and the
 * task fragment is asked to reload its views and start a sync. Checking the box marks the task and
 * its subtree as completed or not, then refreshes and syncs the same way. Text size and day-count
 * preferences are read once, when the adapter is built.
 */
package com.obbemex.tasksntodos.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

import library.GTree;

public class TaskAdapter extends ArrayAdapter<CTask> {

    private static final String TAG = "OrderTaskAdapter";
	private Context ctx;
	private List<CTask> lTasks;
	/**
	 * Header the rows are grouped under. The overdue, urgent and today headers give every row a
	 * highlighted background and a bold title. Null applies no header styling.
	 */
	private String key = null;
	private LayoutInflater inflater;
	private Activity act;
	private TimeUtils TU;


	private DAO dh;

	/**
	 * True when the adapter shows the combined list, which the fragment addresses with id -2. It
	 * decides which fragment view is reloaded and whether each row shows its list name.
	 */
	private boolean isAll;

	private Calendar CAL;
	private SimpleDateFormat SDF;

	/**
	 * Flipped by toogleVisibility, which then asks for a redraw.
	 */
	private boolean isCollapsed = false;


	private Typeface ROBOTO_TYPEFACE = ContextManager.getRobotoFont();
	private Typeface ROBOTO_BOLD_TYPEFACE = ContextManager.getRobotoBoldFont();
	private float text_size_extra_small, text_size_small, text_size_normal, text_size_large, text_size_extra_double_small;

	/**
	 * Comes from the mShowDays preference, default true. When set, rows with a due date and no
	 * notes get a day count in tvBot.
	 */
	private boolean isShowDays = false;
	/**
	 * Read by getView as 0 for small, 1 for medium and 2 for large. Medium keeps the sizes from
	 * the layout.
	 */
	private int textSize = Constants.TEXT_SIZE.MEDIUM.value();

	/**
	 * Every constructor reads the DAO from CloudTask.dh at construction time and calls
	 * initPrettyTime. A later reassignment of CloudTask.dh is not seen by the dh field.
	 */
	public TaskAdapter(Activity act, int textViewResourceId, List<CTask> lTasks) {
		super(act, textViewResourceId, lTasks);
		this.ctx = act.getApplicationContext();
		this.act = act;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lTasks = lTasks;
		this.dh = CloudTask.dh;
		initPrettyTime();

	}

	/**
	 * The isCompleted argument is not stored. Rows render as with isAll false and no key.
	 */
	public TaskAdapter(Activity act, List<CTask> lTasks, boolean isCompleted) {
		super(act, R.layout.task_item, lTasks);
		this.ctx = act.getApplicationContext();
		this.act = act;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lTasks = lTasks;
		this.dh = CloudTask.dh;
		initPrettyTime();

	}

	public TaskAdapter(boolean isAll, Activity act, List<CTask> lTasks) {
		super(act, R.layout.task_item, lTasks);
		this.ctx = act.getApplicationContext();
		this.act = act;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lTasks = lTasks;
		this.dh = CloudTask.dh;
		this.isAll = isAll;
		initPrettyTime();

	}

	/**
	 * The only constructor that sets key, so it is the only one that gives rows header styling.
	 */
	public TaskAdapter(boolean isAll, String key, Activity act, List<CTask> lTasks) {
		super(act, R.layout.task_item, lTasks);
		this.ctx = act.getApplicationContext();
		this.act = act;
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lTasks = lTasks;
		this.dh = CloudTask.dh;
		this.isAll = isAll;
		this.key = key;
		initPrettyTime();

	}

	public void initFonts() {
		ROBOTO_TYPEFACE = ContextManager.getRobotoFont();
		ROBOTO_BOLD_TYPEFACE = ContextManager.getRobotoBoldFont();
	}

	/**
	 * Builds the date helpers and reads the preferences. mTextSize is stored as a string and
	 * parsed here, so a non-numeric value throws NumberFormatException from the constructor. Pixel
	 * sizes are read once, so a later preference change needs this method called again or a new
	 * adapter.
	 */
	public void initPrettyTime() {
		TU = new TimeUtils();
		CAL = Calendar.getInstance();
		// Day of month, a dash, then the short month name in the default locale, such as 5-Mar.
		SDF = new SimpleDateFormat("d-MMM");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		isShowDays = sp.getBoolean("mShowDays", true);
		textSize = Integer.parseInt(sp.getString("mTextSize", String.valueOf(Constants.TEXT_SIZE.MEDIUM.value())));
		text_size_extra_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_small);
		text_size_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_small);
		text_size_normal = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_normal);
		text_size_large = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_large);

		text_size_extra_double_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_double_small);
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
	 * Removes the first equal element from lTasks. Until changeData swaps the reference, this is
	 * the same list that was handed to ArrayAdapter.
	 */
	public void removeItem(CTask c) {
		lTasks.remove(c);
		notifyDataSetChanged();
	}

	/**
	 * Only the reference is replaced; ArrayAdapter's own storage keeps the old list. getCount and
	 * getItem read lTasks, so the rows follow the new list.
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
	public CTask getItem(int position) {
		return lTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when an earlier row is removed.
		return position;
	}

	public TaskAdapter getOuterClass() {
		return TaskAdapter.this;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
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
			holder.tvList = (TextView)convertView.findViewById(R.id.tvList);
			holder.tvTop.setTypeface(ROBOTO_TYPEFACE);
			holder.tvBot.setTypeface(ROBOTO_TYPEFACE);
			holder.tvDay.setTypeface(ROBOTO_TYPEFACE);
			holder.tvDate.setTypeface(ROBOTO_TYPEFACE);
			holder.tvList.setTypeface(ROBOTO_TYPEFACE);

			// Sizes are applied only when a row is first inflated, because recycled rows keep what
			// was set on them.
			switch (textSize) {
			case 0: // SMALL
				holder.tvTop.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_small);
				holder.tvBot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_extra_small);
				holder.tvList.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_extra_double_small);
				break;
			case 1:
				break;
			case 2: // LARGE
				holder.tvTop.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_large);
				holder.tvBot.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_normal);
				holder.tvList.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_small);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CTask tw = lTasks.get(position);

		// Indentation is 12 px per level, so indent 3 gives 36 px of left padding. The else branch
		// resets padding that a recycled row may still carry.
		if (tw.indent > 0) {
			holder.rowBody.setPadding(tw.indent * 12, 0, 0, 0);
		} else {
			holder.rowBody.setPadding(0, 0, 0, 0);
		}

		Task task = tw.getTask();
		String dt = task.due;
		
		// key is fixed per adapter, so all rows of one adapter get the same header styling.
		if (key != null) {
			if (key.equalsIgnoreCase(Constants.header_overdue)) {
				holder.rowBody.setBackgroundResource(R.drawable.list_selector_overdue);
				holder.tvTop.setTypeface(ROBOTO_BOLD_TYPEFACE, Typeface.BOLD);
			} else if (key.equalsIgnoreCase(Constants.header_urgent)) {
				holder.rowBody.setBackgroundResource(R.drawable.list_selector_urgent);
				holder.tvTop.setTypeface(ROBOTO_BOLD_TYPEFACE, Typeface.BOLD);
			} else if (key.equalsIgnoreCase(Constants.header_today)) {
				holder.rowBody.setBackgroundResource(R.drawable.list_selector_overdue);
				holder.tvTop.setTypeface(ROBOTO_BOLD_TYPEFACE, Typeface.BOLD);			
			} 
		}

		// Cleared first so the day-count logic and the notes check further down start from empty
		// text. Non-empty text after the date block means a day count was written.
		holder.tvBot.setText("");
		final String compDate = task.completed;
		// A completion date takes precedence over a due date. The block shows the completion year
		// on top and day-month below, and it is not clickable.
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
			// The day count is skipped when there are notes, since the notes take tvBot.
			if (task.notes == null && isShowDays) {
				int days = TU.getDifferenceInDays(date);
				// Days 0 and 1 show no text. Negative values use past_in_days with the magnitude,
				// so -3 shows 3. Values above 1 use due_in_days, so 5 shows 5.
				if (days < 0 || days > 1) {

					if (days < 0) {
						if (days < 0) {
							days = (-1) * days;
						}
						holder.tvBot.setText(act.getResources().getString(R.string.past_in_days, days));
					} else {
						holder.tvBot.setText(act.getResources().getString(R.string.due_in_days, days));
					}
				}
			}

			// Date.getDay gives the weekday from 0 (Sunday) to 6, in the default time zone.
			final String mDay = DateUtil.getDayInEnglish(date.getDay());
			holder.tvDay.setText(mDay);
			holder.tvDate.setText(SDF.format(date));
			holder.tvDay.setBackgroundResource(R.drawable.cal_top);
			// Undoes the completed style a recycled row may carry.
			holder.tvDay.setTextAppearance(ctx, R.style.WDay);
			holder.tvDay.setTypeface(ROBOTO_TYPEFACE);

			// Set on every bind and captures tw, so a recycled row's listener edits the task it
			// now shows.
			holder.tvDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reads due at click time rather than dt from bind time, so the dialog opens
					// on the current value.
					final Date d = TU.parseRFC3339(tw.getTask().due);
					final CustomCalendarDialog ccd = new CustomCalendarDialog(act, d);
					ccd.setDialogResult(new CustomCalendarDialog.OnMyDialogResult() {
						@Override
						public void finish(Date date) {
							
							// A null date from the dialog clears the due date.
							if (date != null) {
								tw.getTask().due = DateUtil.DateToRFC3339Zulu(date);
							} else {
								tw.getTask().due  = null;
							}
							// The status and update time are set before updateTask, so the stored
							// row carries both.
							tw.status = DAO.STATUS_MODIFIED;
							tw.getTask().updated = DateUtil.RFC3339Now();
							dh.updateTask(tw);
							// The position is looked up before any reload. It comes from the
							// combined view (-2) or from the task's own list, matching where this
							// adapter is shown.
							int pos;
							if (isAll) {
								pos = ContextManager.getTaskFragment().getPositionAtView(-2, tw.id);
							} else {
								pos = ContextManager.getTaskFragment().getPositionAtView(tw.lid, tw.id);
							}
							
							// Both the task's own list view and the combined view are reloaded.
							ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
							ContextManager.getTaskFragment().reloadViewAt2(-2);
							if (isAll) {
								ContextManager.getTaskFragment().reloadPositionInList(-2,pos);
							} else {
								ContextManager.getTaskFragment().reloadPositionInList(tw.lid, pos);
							}
							ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
						}
					});
					ccd.show();
				}
			});

		} else {
			holder.llDate.setVisibility(View.GONE);
		}
		
		// For date and completion sorts, the date block is hidden, whichever branch above made it
		// visible.
		if (Options.criteria.getSortType() == Criterion.SORTTYPE.BYDATE_ASC
				|| Options.criteria.getSortType() == Criterion.SORTTYPE.BYDATE_DESC
				|| Options.criteria.getSortType() == Criterion.SORTTYPE.BYCOMPLETE_ASC
				|| Options.criteria.getSortType() == Criterion.SORTTYPE.BYCOMPLETE_DESC) {
			holder.llDate.setVisibility(View.GONE);		
		}
		
		holder.tvTop.setText(TaskSpannableBuilder.buildTaskTitle(ctx, lTasks.get(position)));

		if (task.notes != null) {
			holder.tvBot.setVisibility(View.VISIBLE);
			holder.tvBot.setText(task.notes);

			
		} else {
			// Without notes, tvBot stays visible only when the day count wrote text into it.
			if (holder.tvBot.getText().length() == 0) {
				holder.tvBot.setVisibility(View.GONE);
				holder.tvBot.setText("");
			} else {
				holder.tvBot.setVisibility(View.VISIBLE);
			}
		}

		// task.status must be non-null here, or equalsIgnoreCase throws.
		if (task.status.equalsIgnoreCase(CTask.CONST_COMPLETED)) {
			// The tag is cleared so that setChecked fires the listener left from the previous bind
			// with a null tag, which makes it do nothing. The tag is restored afterwards so real
			// taps pass the check.
			holder.chkTask.setTag(null);
			holder.chkTask.setChecked(true);
			holder.chkTask.setTag(tw.id);
			holder.tvTop.setPaintFlags(holder.tvTop.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvBot.setPaintFlags(holder.tvTop.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);						
			int color = ContextManager.getColor(R.color.taskCompleted);
			holder.tvTop.setTextColor(color);
			holder.tvBot.setTextColor(color);
			
		} else {
			holder.chkTask.setTag(null);
			holder.chkTask.setChecked(false);
			holder.chkTask.setTag(tw.id);
			// Replaces the paint flags outright. This drops a strike-through left on a recycled
			// row by a completed task.
			holder.tvTop.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			holder.tvBot.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			int color = ContextManager.getColor(R.color.taskIncompleted);
			holder.tvTop.setTextColor(color);
			holder.tvBot.setTextColor(color);
		}
		
		// The list name is looked up by list id in TaskFragment.TASKLISTS. If no list is found,
		// tvList keeps whatever text and visibility the row had before.
		if (isAll) {
			if (holder.tvList != null) {
				CTaskList ctl = TaskFragment.TASKLISTS.get(tw.getLid());
				if (ctl != null) {
					holder.tvList.setText("(" + ctl.getTaskList().title + ")");
					holder.tvList.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (holder.tvList != null) {
				holder.tvList.setVisibility(View.GONE);
			}
		}
		

		// Replaced on every bind. It captures position, so when fired it acts on whatever element
		// is at that index in lTasks.
		holder.chkTask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null tag marks a change made by getView itself during binding, as opposed to a
				// user tap.
				if (buttonView.getTag() != null) {
					
					if (isChecked) {
						// Completion is written only through the task's tree node. A task whose
						// node is null is not updated here.
						final CTask tw = lTasks.get(position);
						if (tw.node != null) {
							setRecursiveChecked(tw.node, true);
						}
						
						// In the combined view, the fragment reloads are posted to the UI thread
						// from a background thread. Otherwise this adapter redraws on the UI
						// thread, and the combined view is reloaded on a new thread.
						if (isAll) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									act.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											int pos = ContextManager.getTaskFragment().getPositionAtView(-2, tw.id);
											ContextManager.getTaskFragment().reloadViewAt2(-2);
											ContextManager.getTaskFragment().reloadPositionInList(-2, pos);
											ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
											
										}
									});
								}
							}).start();
						} else {
							
							act.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									notifyDataSetChanged();	
								}
							});
							new Thread(new Runnable() {
								@Override
								public void run() {
									ContextManager.getTaskFragment().reloadViewAt2(-2);
								}
							}).start();
						}
						// A sync is started after either branch.
						ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
					} else {
						final CTask tw = lTasks.get(position);
						if (tw.node != null) {
							setRecursiveChecked(tw.node, false);
						}
						Log.d("SYNC_SERVICE", "UNCHECKED");

						if (isAll) {
							
							act.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									int pos = ContextManager.getTaskFragment().getPositionAtView(-2, tw.id);
									ContextManager.getTaskFragment().reloadViewAt2(-2);
									ContextManager.getTaskFragment().reloadPositionInList(-2, pos);
									ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
									
								}
							});
						} else {
							
							act.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									notifyDataSetChanged();	
								}
							});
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

	public void setChecked(CTask ctask) {
		GTree<CTask> node = ctask.node;
		
	}
	
	/**
	 * Returns early when the task is already in the requested state, so nothing is written or
	 * timestamped. Completing sets status completed and a completion time; undoing sets status
	 * needsAction and clears that time.
	 */
	public void setCompleted(CTask tw, boolean isCompleted) {
		Task task = tw.getTask();
		if (isCompleted) {
			if (!tw.isCompleted()) {
				task.completed = DateUtil.RFC3339Now2();
				task.status = "completed";
			} else {
				return;
			}
			
		} else {
			if (tw.isCompleted()) {
				task.status = "needsAction";
				task.completed = null;
			} else {
				return;
			}
		}
		
		task.updated = DateUtil.RFC3339Now();
		tw.status = DAO.STATUS_MODIFIED;

		// Only completion cancels a pending reminder and zeroes all its fields. Un-completing a
		// task does not restore them.
		if (isCompleted && tw.reminderTime > 0) {
			AlarmService.cancelAlarm(ctx, tw);
			tw.reminderHour = 0;
			tw.reminderTime = 0;
			tw.reminderMins = 0;
			tw.reminderOffset = 0;
		}
		// Writes through CloudTask.dh as it is now, not through an adapter's dh field.
		CloudTask.dh.updateTask(tw);
	}
	
	/**
	 * Walks the tree pre-order, parent before children. Each node goes through setCompleted, so
	 * nodes already in the requested state are skipped, but their children are still visited.
	 * Recursion depth equals the depth of the tree.
	 */
	public void setRecursiveChecked(GTree<CTask> node, boolean isCompleted) {
		
		
		setCompleted(node.getData(), isCompleted);	
		
		for (GTree<CTask> n : node.getChildren()) {
			setRecursiveChecked(n, isCompleted);
		}
		
	}

	/**
	 * Child views cached on each row's tag, so they are not looked up again when the row is
	 * recycled.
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

	/**
	 * Shows a short toast using the application context.
	 */
	public void T(String str) {
		Toast msg = Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
		msg.show();
	}

}
