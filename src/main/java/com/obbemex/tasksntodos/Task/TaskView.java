/*
 * Shows one task list, chosen by lid, in a draggable list view: it loads tasks from the shared DAO
 * and groups and sorts them into a sectioned adapter, or flattens a custom-order tree into a plain
 * TaskAdapter. A row tap stores the adapter view and position, rebuilds a quick-action grid for
 * that task and shows it. Each action handler reads the task back from that stored position,
 * writes through the DAO, refreshes this page and its counterpart through the task fragment, and
 * often starts the sync service. Dragging reorders tasks only in custom-order mode. The class also
 * duplicates a list, shares the visible tasks as text and moves a task to another list.
 */
package com.obbemex.tasksntodos.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.ViewPictures;
import com.obbemex.tasksntodos.Adapter.OrderTaskAdapter;
import com.obbemex.tasksntodos.Adapter.SectionedListAdapter;
import com.obbemex.tasksntodos.Adapter.TaskAdapter;
import com.obbemex.tasksntodos.Adapter.TaskListArrayAdapter;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Fragment.AddTaskFragment;
import com.obbemex.tasksntodos.Helper.ShareHelper;
import com.obbemex.tasksntodos.Map.MapsActivity;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Share.ShareHandler;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.UI.CustomCalendarDialog;
import com.obbemex.tasksntodos.UI.CustomReminderDialog;
import com.obbemex.tasksntodos.Util.AlphaIndexer;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.FolderUtil;
import com.obbemex.tasksntodos.Util.MapLibraryChecker;
import com.obbemex.tasksntodos.Util.MyQuickAction;
import com.obbemex.tasksntodos.Util.TaskComparator;
import com.obbemex.tasksntodos.Util.UpgradeHelper;
import com.obbemex.tasksntodos.Util.VersionHelper;

import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import library.DraggableListView;
import library.GTree;

public class TaskView {
	private Activity act;
	/**
	 * Created on the thread that builds this view, so loadData's posted runnables run on that
	 * thread's looper even when its queries ran on another thread.
	 */
	private Handler handle = new Handler();
	/**
	 * Id of the list shown; -2 takes separate paths in load, the action handlers and refreshView,
	 * and its sections get true as the first OrderTaskAdapter argument.
	 */
	private int lid;
	private DraggableListView lv;
	/**
	 * Tasks last loaded for this view; load, loadData and getSortedTasks replace it, and the
	 * indent, unindent and drop handlers pass it to TaskCollections before reloading.
	 */
	private List<CTask> tasks;

	/**
	 * Request codes passed to startActivityForResult for the photo and map screens, so the host
	 * activity's result handler can tell the two apart.
	 */
	public static final int START_PICTURE_ATTACHMENT_REQUEST_CODE = 901;
	public static final int START_MAP_ATTACHMENT_REQUEST_CODE = 902;

	/**
	 * Set by each row click and read by every quick-action handler and dialog callback to fetch
	 * the task, so a later click before a dialog closes changes which task the callback edits.
	 */
	private AdapterView currAdapterView;
	private int curr_pos;
	private QuickActionWidget mBar;
	private DAO dh;
	private SectionedListAdapter sla;
	private String TASKNAME;
	/**
	 * Starting previous-sibling id in DuplicateTaskFromTree.
	 */
	private int INVALID = -1;

	/**
	 * Takes the DAO from CloudTask's static field, wires row clicks to the quick-action grid and
	 * loads tasks; mBar and its listener exist before load runs, and TASKNAME is lid in decimal,
	 * for example "-2".
	 */
	public TaskView(Activity act, View convertView, Integer lid) {
		this.act = act;
		dh = CloudTask.dh;
		this.lid = lid;
		lv = (DraggableListView) convertView.findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				currAdapterView = adapter;
				curr_pos = position;
				if (view.getId() == R.id.tvDate) {
					Toast.makeText(act, "DATE CLICKED", Toast.LENGTH_SHORT).show();
				} else {
					// Actions are rebuilt for each tap because the grid's entries depend on the
					// tapped task's urgency, photos and map.
					prepareQuickActionBar();
					// On Honeycomb and later the grid uses its dual-screen placement.
					if (VersionHelper.isHoneyComb()) {
						mBar.showInDualScreen(view);
					} else {
						mBar.show(view);
					}
				}
			}
		});
		// A ViewStub leaves the hierarchy once inflated, so this lookup returns null when the stub
		// was inflated before, and the list's empty view is then left unset here.
		ViewStub vs = (ViewStub) convertView.findViewById(R.id.empty);
		if (vs != null) {
			View v = vs.inflate();
			lv.setEmptyView(v);
		}
		mBar = new QuickActionGrid(act);
		mBar.setOnQuickActionClickListener(mActionListener);
		load();
		// The drop listener acts only when the adapter is a TaskAdapter, which load sets only in
		// custom-order mode.
		lv.setDropListener(onDropListener);
		TASKNAME = String.valueOf(lid);
	}

	public void findPosition(int id){
		Adapter ad = lv.getAdapter();
		ad.getCount();
	}
	
	public int getLid() {
		return lid;
	}

	public String getTaskName() {
		return TASKNAME;
	}

	/**
	 * Hides each completed task not yet hidden by marking it modified with a fresh RFC 3339 update
	 * time and saving it. The sync service is started after every saved task, then the page
	 * reloads from the DAO.
	 */
	public void clearTask() {
		for (CTask task : tasks) {
			Task t = task.getTask();
			if (t.status.equalsIgnoreCase(CTask.CONST_COMPLETED) && t.hidden == false) {
				task.status = DAO.STATUS_MODIFIED;
				t.updated = DateUtil.RFC3339Now();
				t.hidden = true;
				dh.updateTask(task);
				ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
			}
		}
		load();
	}
	
	/**
	 * Soft-deletes each completed task by setting deleted and the modified status rather than
	 * removing the row, then starts the sync service once; the page is not reloaded here.
	 */
	public void deleteCompletedTask(){
		for (CTask ctask : tasks) {
			Task t = ctask.getTask();
			if (t.status.equalsIgnoreCase(CTask.CONST_COMPLETED)) {
				ctask.status = DAO.STATUS_MODIFIED;
				t.updated = DateUtil.RFC3339Now();
				t.deleted = true;
				dh.updateTask(ctask);
			}
		}
		ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
	}

	/**
	 * Chooses the adapter from Options.criteria. In custom-order mode, list -2 gets the summary
	 * sections (code 8) with the list disabled, and other lists get a flat TaskAdapter over the
	 * DAO's order tree with the list enabled. Every other sort gets getSortedTasks' sections and a
	 * disabled list.
	 */
	public void load() {
		if (Options.criteria.getSortType() == Criterion.SORTTYPE.BYORDER) {
			if (lid == -2) {
				Criterion cr = new Criterion(false);
				cr.setFilterType(Criterion.FILTER_TYPE.ALL);
				cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
				tasks = dh.getTaskByCriteria(cr, lid);
				lv.setAdapter(sortTasks2(tasks, 8));
				lv.setEnabled(false);
			} else {
				// getListFromTree flattens the tree depth first, so each child follows its parent.
				GTree<CTask> root = dh.getCustomOrderHelper(lid);
				List<CTask> list = new ArrayList<CTask>();
				List<CTask> ml = getListFromTree(list, root);
				tasks = ml;
				lv.setAdapter(new TaskAdapter(act, R.layout.task_item, ml));
				lv.setEnabled(true);
			}
		} else {
			lv.setAdapter(getSortedTasks(Options.criteria));
			lv.setEnabled(false);
		}
	}

	/**
	 * Runs the same queries and grouping as load on the calling thread but posts each adapter swap
	 * through handle, so it can be called off the UI thread while the view changes only on
	 * handle's thread.
	 */
	public void loadData() {
		if (Options.criteria.getSortType() == Criterion.SORTTYPE.BYORDER) {
			if (lid == -2) {
				Criterion cr = new Criterion(false);
				cr.setFilterType(Criterion.FILTER_TYPE.ALL);
				cr.setSortType(Criterion.SORTTYPE.BYDEFAULT);
				tasks = dh.getTaskByCriteria(cr, lid);
				final SectionedListAdapter sla = sortTasks2(tasks, 8);
				handle.post(new Runnable() {
					public void run() {
						lv.setAdapter(sla);
						lv.setEnabled(false);
					}
				});
			} else {
				GTree<CTask> root = dh.getCustomOrderHelper(lid);
				List<CTask> list = new ArrayList<CTask>();
				List<CTask> ml = getListFromTree(list, root);
				tasks = ml;
				handle.post(new Runnable() {
					public void run() {
						// The runnable reads the tasks field when it runs, which holds ml unless
						// another load replaces it first.
						lv.setAdapter(new TaskAdapter(act, R.layout.task_item, tasks));
						lv.setEnabled(true);
					}
				});
			}
		} else {
			final SectionedListAdapter sla = getSortedTasks(Options.criteria);
			handle.post(new Runnable() {
				public void run() {
					lv.setAdapter(sla);
					lv.setEnabled(false);
				}

			});

		}
	}

	/**
	 * Asks for a title, creates a new list marked modified with color 0, copies this list's order
	 * tree into it and has the task fragment reload everything; the text is used as typed, even
	 * when empty.
	 */
	public void DuplicateList() {
		AlertDialog.Builder alert = new AlertDialog.Builder(act);
		alert.setTitle(R.string.dialog_title_duplicate_list);
		alert.setMessage(R.string.dialog_msg_duplicate_list);
		final EditText input = new EditText(act);
		alert.setView(input);
		alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				TaskList tList = new TaskList();
				CTaskList tlWrap = new CTaskList();
				tlWrap.status = DAO.STATUS_MODIFIED;
				tlWrap.setColor(0);
				tlWrap.setTask(tList);
				tlWrap.getTaskList().title = value;
				// The new list's row id is used both as the list id and as the parent id of the
				// top-level copies.
				long id = CloudTask.dh.addTasklist(tlWrap);
				GTree<CTask> root = dh.getCustomOrderHelper(lid);
				DuplicateTaskFromTree((int) id, id, root);
				ContextManager.getTaskFragment().fullReload();
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Copies the children of root, then their subtrees, into list lid under parent pid. Each
	 * copy's sibling points at the copy inserted just before it at the same level.
	 */
	private void DuplicateTaskFromTree(int lid, long pid, GTree<CTask> root) {
		long p_id = INVALID;
		for (GTree<CTask> t : root.getChildren()) {
			CTask task = t.data;
			CTask newTask = task.cloneForDuplicate();
			newTask.lid = lid;
			newTask.parent = pid;
			// With source children A (sibling 0), B and C, A's copy gets sibling 0 and, say, id
			// 50; B's copy gets sibling 50 and id 51; C's copy gets sibling 51.
			if (task.sibling == 0L) {
				p_id = 0L;
			}
			newTask.sibling = p_id;
			// The id returned for this copy becomes the next copy's sibling and the parent of its
			// own copied children.
			p_id = CloudTask.dh.addTaskForDuplicate(newTask);
			if (t.hasChildren()) {
				DuplicateTaskFromTree(lid, p_id, t);
			}
		}
	}

	/**
	 * Selects the row holding the task id in a sectioned adapter; the post delays it until after
	 * pending layout, such as an adapter just set by a reload. Nothing happens for a TaskAdapter
	 * or when findItem returns -1.
	 */
	public void setSelectedPosition(long id) {
		if (lv.getAdapter() instanceof SectionedListAdapter) {
			SectionedListAdapter sla = (SectionedListAdapter) lv.getAdapter();
			final int pos = sla.findItem(id);
			if (pos != -1) {
				lv.post(new Runnable() {
					@Override
					public void run() {
						lv.setSelection(pos);
					}
				});
			}
		}
	}

	/**
	 * Returns 0 when the adapter is not sectioned and -1 when findItem finds no row.
	 */
	public int getSelectedPosition(long id) {
		int pos = 0;
		if (lv.getAdapter() instanceof SectionedListAdapter) {
			SectionedListAdapter sla = (SectionedListAdapter) lv.getAdapter();
			pos = sla.findItem(id);
		}
		return pos;
	}

	/**
	 * Same lookup as setSelectedPosition but selects at once, without posting.
	 */
	public void setSelectedPosition2(long id) {
		if (lv.getAdapter() instanceof SectionedListAdapter) {
			SectionedListAdapter sla = (SectionedListAdapter) lv.getAdapter();
			int pos = sla.findItem(id);
			if (pos != -1) {
				lv.setSelection(pos);
			}
		}
	}

	/**
	 * Selects buffer rows past the task's row; with a non-sectioned adapter pos stays 0, so row
	 * buffer itself is selected, and nothing is selected when the id is not found.
	 */
	public void setSelectedPositionWithBuffer(long id, int buffer) {
		int pos = 0;
		if (lv.getAdapter() instanceof SectionedListAdapter) {
			SectionedListAdapter sla = (SectionedListAdapter) lv.getAdapter();
			pos = sla.findItem(id);
		}
		if (pos != -1) {
			lv.setSelection(pos + buffer);
		}
	}

	/**
	 * Posted so the selection applies after the list lays out its current adapter.
	 */
	public void setSelectedItemByPosition(final int pos) {
		lv.post(new Runnable() {
			@Override
			public void run() {
				lv.setSelection(pos);
			}
		});
	}

	public Object getLastSelectedPosition() {
		return lv.getSelectedItem();
	}

	/**
	 * Reloads tasks from the DAO with the criterion and maps its sort type to the codes sortTasks2
	 * switches on, for example BYDATE_DESC to 4; sort types with no case here, such as BYORDER,
	 * return null.
	 */
	private SectionedListAdapter getSortedTasks(Criterion criterion) {
		SectionedListAdapter sla = null;
		tasks = dh.getTaskByCriteria(criterion, lid);
		switch (criterion.getSortType()) {
		case BYDATE_ASC:
			sla = sortTasks2(tasks, 3);
			break;
		case BYDATE_DESC:
			sla = sortTasks2(tasks, 4);
			break;
		case BYCOMPLETE_ASC:
			sla = sortTasks2(tasks, 5);
			break;
		case BYCOMPLETE_DESC:
			sla = sortTasks2(tasks, 6);
			break;
		case BYTITLE_ASC:
			sla = sortTasks2(tasks, 1);
			break;
		case BYTITLE_DESC:
			sla = sortTasks2(tasks, 2);
			break;
		case BYDEFAULT:
			sla = sortTasks2(tasks, 8);
			break;
		case BYPRIORITY_ASC:
			sla = sortTasks2(tasks, 10);
			break;
		case BYPRIORITY_DESC:
			sla = sortTasks2(tasks, 11);
			break;
		default:
			break;
		}
		return sla;
	}
	
	/**
	 * Rebuilds the sections of the adapter already on the list, using the tasks field and the
	 * Options.SORT_TYPE codes that sortTasks2 uses. The list must already hold a
	 * SectionedListAdapter or the cast throws.
	 */
	public void refreshAdapter() {
		sla = ((SectionedListAdapter) lv.getAdapter());
		
		// Cleared first so the sections added below replace the old grouping instead of adding to
		// it.
		sla.removeAll();
		
		LinkedHashMap<String, List<CTask>> taskMap = null;
		switch (Options.SORT_TYPE) {
		case 1:
			Collections.sort(tasks, new TaskComparator.TitleComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.alphaDataIndex(tasks);
			break;

		case 2:
			Collections.sort(tasks, new TaskComparator.TitleComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.alphaDataIndex(tasks);
			break;

		case 3:
			Collections.sort(tasks, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.dateDataIndex(tasks);
			break;

		case 4:
			Collections.sort(tasks, new TaskComparator.DateComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.dateDataIndex(tasks);
			break;
		case 5:
			Collections.sort(tasks, new TaskComparator.CompletedDateComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.completedDateIndex(tasks);
			break;
		case 6:
			Collections.sort(tasks, new TaskComparator.CompletedDateComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.completedDateIndex(tasks);
			break;
		case 10:
			Collections.sort(tasks, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.priorityDataIndex2(tasks);
			break;
		case 11:
			Collections.sort(tasks, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.priorityDataIndex2(tasks);
			break;
		// Summary grouping: range, overdue and urgent headers sort by due date ascending, today,
		// tomorrow and no-date by priority descending, and completed by completion date
		// descending; these sections get a null color.
		case 8:
			LinkedHashMap<String, List<CTask>> twMap = AlphaIndexer.summaryDataIndex2(tasks);
			for (Entry<String, ?> entry : twMap.entrySet()) {
				List<CTask> listTw = (List<CTask>) entry.getValue();
				String key = entry.getKey();
				if (key.equalsIgnoreCase(Constants.header_next_seven_days)
						|| key.equalsIgnoreCase(Constants.header_next_thirthy_days)
						|| key.equalsIgnoreCase(Constants.header_thirty_days_later)
						|| key.equalsIgnoreCase(Constants.header_overdue) || key.equals(Constants.header_urgent)) {
					Collections.sort(listTw, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
				} else if (key.equals(Constants.header_today) || key.equals(Constants.header_tomorrow)
						|| key.equals(Constants.header_no_date)) {
					Collections.sort(listTw, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
				} else if (key.equals(Constants.header_completed)) {
					Collections.sort(listTw, new TaskComparator.CompletedDateComparator(Constants.SORT_ORDER.DESCENDING));
				}
				if (lid == -2) {
					sla.addSection(entry.getKey(), new OrderTaskAdapter(true, key, act, listTw),null);
				} else {
					sla.addSection(entry.getKey(), new OrderTaskAdapter(false, key, act, listTw),null);
				}
			}
			sla.notifyDataSetChanged();
			// Returns early so the taskMap loop below is skipped.
			return;

		default:
			break;
		}

		if (taskMap != null) {
			Set<Entry<String, List<CTask>>> entries = taskMap.entrySet();
			for (Entry<String, List<CTask>> entry : entries) {
				String key = entry.getKey();
				List<CTask> listTw = entry.getValue();

				// Within each group, the date sorts order by priority descending and the rest by
				// modified date ascending.
				if (Options.SORT_TYPE == 3
						|| Options.SORT_TYPE == 4) {
					Collections.sort(listTw, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
				} else {
					Collections.sort(listTw, new TaskComparator.ModifiedDateComparator(Constants.SORT_ORDER.ASCENDING));
				}
				OrderTaskAdapter ota;
				if (lid == -2) {
					ota = new OrderTaskAdapter(true, key, act, entry.getValue());
				} else {
					ota = new OrderTaskAdapter(false, key, act, entry.getValue());
				}
				// These sections get color 0.
				sla.addSection(entry.getKey(), ota,0);
			}
		}
	}
	
	/**
	 * Builds a new sectioned adapter. The whole list is sorted in place for the code, AlphaIndexer
	 * splits it into groups whose order the LinkedHashMap keeps, and each group is re-sorted and
	 * wrapped in an OrderTaskAdapter section. Codes 1/2 sort by title, 3/4 by due date, 5/6 by
	 * completion date and 10/11 by priority, ascending then descending; 8 gives the summary
	 * headers; any other code yields an adapter with no sections.
	 */
	public SectionedListAdapter sortTasks2(List<CTask> tasks, int SORT_TYPE) {
		Integer listColor = Color.RED;
		SectionedListAdapter sla = new SectionedListAdapter(act.getApplicationContext());
		LinkedHashMap<String, List<CTask>> taskMap = null;
		switch (SORT_TYPE) {
		case 1:
			Collections.sort(tasks, new TaskComparator.TitleComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.alphaDataIndex(tasks);
			break;

		case 2:
			Collections.sort(tasks, new TaskComparator.TitleComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.alphaDataIndex(tasks);
			break;

		case 3:
			Collections.sort(tasks, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.dateDataIndex(tasks);
			break;

		case 4:
			Collections.sort(tasks, new TaskComparator.DateComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.dateDataIndex(tasks);
			break;
		case 5:
			Collections.sort(tasks, new TaskComparator.CompletedDateComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.completedDateIndex(tasks);
			break;
		case 6:
			Collections.sort(tasks, new TaskComparator.CompletedDateComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.completedDateIndex(tasks);
			break;
		case 10:
			Collections.sort(tasks, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.ASCENDING));
			taskMap = AlphaIndexer.priorityDataIndex2(tasks);
			break;
		case 11:
			Collections.sort(tasks, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
			taskMap = AlphaIndexer.priorityDataIndex2(tasks);
			break;
		case 8:
			LinkedHashMap<String, List<CTask>> twMap = AlphaIndexer.summaryDataIndex2(tasks);
			for (Entry<String, ?> entry : twMap.entrySet()) {
				List<CTask> listTw = (List<CTask>) entry.getValue();
				String key = entry.getKey();
				if (key.equalsIgnoreCase(Constants.header_next_seven_days)
						|| key.equalsIgnoreCase(Constants.header_next_thirthy_days)
						|| key.equalsIgnoreCase(Constants.header_thirty_days_later)
						|| key.equalsIgnoreCase(Constants.header_overdue) || key.equals(Constants.header_urgent)) {
					// Collections.sort is stable, so sorting by priority and then by date leaves
					// tasks with equal due dates in descending priority.
					Collections.sort(listTw, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
					Collections.sort(listTw, new TaskComparator.DateComparator(Constants.SORT_ORDER.ASCENDING));
				} else if (key.equals(Constants.header_today) || key.equals(Constants.header_tomorrow)
						|| key.equals(Constants.header_no_date)) {
					Collections.sort(listTw, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
				} else if (key.equals(Constants.header_completed)) {
					Collections.sort(listTw, new TaskComparator.CompletedDateComparator(Constants.SORT_ORDER.DESCENDING));
				}

				if (lid == -2) {
					sla.addSection(entry.getKey(), new OrderTaskAdapter(true, key, act, listTw), null);
				} else {
					sla.addSection(entry.getKey(), new OrderTaskAdapter(false, key, act, listTw), null);
				}
			}
			return sla;
		default:
			break;
		}

		// Each group from the indexer gets Color.RED as its section color.
		if (taskMap != null) {
			Set<Entry<String, List<CTask>>> entries = taskMap.entrySet();
			for (Entry<String, List<CTask>> entry : entries) {
				String key = entry.getKey();
				List<CTask> listTw = entry.getValue();

				if (SORT_TYPE == 3 || SORT_TYPE == 4) {
					Collections.sort(listTw, new TaskComparator.PriorityComparator(Constants.SORT_ORDER.DESCENDING));
				} else {
					Collections.sort(listTw, new TaskComparator.ModifiedDateComparator(Constants.SORT_ORDER.ASCENDING));
				}
				OrderTaskAdapter ota;
				if (lid == -2) {
					ota = new OrderTaskAdapter(true, key, act, entry.getValue());
				} else {
					ota = new OrderTaskAdapter(false, key, act, entry.getValue());
				}
				sla.addSection(entry.getKey(), ota, listColor);
			}
		}
		return sla;
	}

	/**
	 * Right-justifies s with leading spaces to width n, so "ab" with n 5 gives "   ab"; a longer s
	 * is returned whole.
	 */
	public String padRight(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	/**
	 * Builds the same format string as the method above, so the result is also padded with spaces
	 * on the left.
	 */
	public String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	/**
	 * Prepends exactly size copies of padChar to str, so size 2 and '*' turn " - Buy" into "** -
	 * Buy"; a size of zero or less adds nothing.
	 */
	public String pad(String str, int size, char padChar) {
		StringBuffer padded = new StringBuffer();
		while (padded.length() < size) {
			padded.append(padChar);
		}
		padded.append(str);
		return padded.toString();
	}

	/**
	 * Builds plain text from the current adapter and passes it to ShareHelper. A flat adapter
	 * gives one line per task, led by one asterisk per indent level; a sectioned adapter gives a
	 * "-- header -- " line before each non-empty section. Due dates are appended in [dd-MMM] form,
	 * and notes follow on their own line.
	 */
	public void shareTask() {
		final String NEXTLINE = "\n";
		final String LEFT_HIGHLIGHT = "-- ";
		final String RIGHT_HIGHLIGHT = " -- ";
		final String PLACEHOLDER = " - ";
		final String S_NOTES = ContextManager.getString(R.string.task_notes);

		SimpleDateFormat sdf = new SimpleDateFormat("[dd-MMM]");
		StringBuffer sb = new StringBuffer();
		if (lv.getAdapter() instanceof TaskAdapter) {
			TaskAdapter ta = (TaskAdapter) lv.getAdapter();
			int count = ta.getCount();
			if (count != 0) {
				for (int i = 0; i < count; i++) {
					CTask t = ta.getItem(i);
					Date d = t.getDueDate();
					if (d != null) {
						String dtStr = sdf.format(d);
						// A task titled "Buy milk" with indent 1 and a due date gives "* - Buy
						// milk - [dd-MMM]" with its day and month filled in, then a newline.
						String task = pad(PLACEHOLDER + t.getTask().title.trim() + PLACEHOLDER + dtStr + NEXTLINE,
								t.indent, '*');
						sb.append(task);
					} else {
						String task = pad(PLACEHOLDER + t.getTask().title.trim() + NEXTLINE, t.indent, '*');
						sb.append(task);
					}

					if (t.getTask().notes != null) {
						sb.append(S_NOTES + ":" + t.getTask().notes + NEXTLINE);
					}
				}
			}
		} else if (lv.getAdapter() instanceof SectionedListAdapter) {
			Map<String, BaseAdapter> maps = ((SectionedListAdapter) lv.getAdapter()).getSections();
			Set<String> set = maps.keySet();
			for (String key : set) {
				// Each section is cast to OrderTaskAdapter, the only type sortTasks2 and
				// refreshAdapter add.
				OrderTaskAdapter ota = (OrderTaskAdapter) maps.get(key);
				int count = ota.getCount();
				if (count != 0) {
					sb.append(LEFT_HIGHLIGHT + key + RIGHT_HIGHLIGHT + NEXTLINE);

					for (int i = 0; i < count; i++) {
						CTask t = (CTask) ota.getItem(i);
						Date d = t.getDueDate();
						if (d != null) {
							String task = sdf.format(d);
							sb.append(PLACEHOLDER + t.getTask().title + PLACEHOLDER + task + NEXTLINE);
						} else {
							sb.append(PLACEHOLDER + t.getTask().title + NEXTLINE);
						}
						if (t.getTask().notes != null) {
							sb.append(S_NOTES + ":" + t.getTask().notes + NEXTLINE);
						}
					}
				}
			}
		}
		ShareHelper.shareText(act, sb.toString());
	}

	/**
	 * Positions follow the order prepareQuickActionBar adds actions: 0 edit, 1 delete, 2 due date,
	 * 3 reminder, 4 urgent toggle, 5 priority, 6 indent, 7 unindent, 8 move, 9 photos, 10 map, 11
	 * share. Any change to that order must be matched here.
	 */
	private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
			switch (position) {
			case 0: /* Edit */
				FragmentManager fm = ((FragmentActivity) act).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Opens the editor in place of the task fragment and on the back stack, with the
				// task fragment as its target.
				AddTaskFragment atf = new AddTaskFragment(2, (int) tw.id, tw.lid);
				atf.setTargetFragment(ContextManager.getTaskFragment(), 123);
				atf.setOnUpdate(new AddTaskFragment.onUpdateEnd() {
					// After a save, pops the editor and reschedules repeats, reloads this page on
					// the calling thread and the counterpart page (-2, or this list when this is
					// -2) on a new thread; an m_id other than -1 names one more page to reload.
					public void setUpdate(long id, long m_id) {
						CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
						FragmentManager fm = ((FragmentActivity) act).getSupportFragmentManager();
						fm.popBackStack();
						RepeatScheduler.scheduleRepeatV2(act, CloudTask.dh);
						
						if(lid == -2){
							ContextManager.getTaskFragment().reloadViewAt2(-2);
							new Thread(new Runnable() {
								public void run() {
									ContextManager.getTaskFragment().reloadViewAt2(lid);
								}
							}).start();
						}else{
							ContextManager.getTaskFragment().reloadViewAt2(lid);
							new Thread(new Runnable() {
								public void run() {
									ContextManager.getTaskFragment().reloadViewAt2(-2);
								}
							}).start();
						}
						
						setSelectedPosition2(tw.id);
						
						if (m_id != -1L) {
							ContextManager.getTaskFragment().reloadViewAt2( (int) m_id);
						}
						ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
					}
				});
				ft.replace(R.id.taskFragment, atf, "AT");
				ft.addToBackStack(null);
				ft.commit();
				break;

			case 1: /* Delete */
				// The confirmation shows while the "mDeleteConfirm" preference is true, its
				// default; the dialog writes its single "don't ask again" box into itemChecked,
				// and a ticked box turns the preference off before deleting.
				if (ContextManager.getPrefBool("mDeleteConfirm", true)) {
					final String[] item = new String[1];
					item[0] = ContextManager.getString(R.string.dialog_dont_ask_again_message);
					final boolean[] itemChecked = new boolean[1];
					AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(act);
					AlertBuilder.setTitle(R.string.dialog_confirm_delete_task);
					AlertBuilder.setMultiChoiceItems(item, itemChecked, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {

						}
					});
					AlertBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (itemChecked[0] == true) {
								ContextManager.putBoolean("mDeleteConfirm", false);
							}
							deleteTask();
						}
					});
					AlertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertBuilder.show();
				} else {
					deleteTask();
				}
				break;
			case 2:
				/* Due Date */
				Date date = tw.getDueDate();
				// The calendar opens on the current due date, which may be null. The callback
				// stores the picked date as an RFC 3339 UTC string, or clears due when given null,
				// then marks the task modified, saves it and syncs.
				CustomCalendarDialog ccd = new CustomCalendarDialog(act, date);
				ccd.setDialogResult(new CustomCalendarDialog.OnMyDialogResult() {
					public void finish(Date date) {
						CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
						if (date != null) {
							tw.getTask().due = DateUtil.DateToRFC3339Zulu(date);
						} else {
							tw.getTask().due = null;
						}
						tw.status = DAO.STATUS_MODIFIED;
						tw.getTask().updated = DateUtil.RFC3339Now();
						dh.updateTask(tw);
						refreshView(tw, -1);
						ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
					}
				});
				ccd.show();
				break;
			case 3:
				/* Reminder */
				setReminder();
				break;
			case 4:
				/* Set Urgent, Not Urgent */
				if (tw.priority) {
					tw.priority = false;
				} else {
					tw.priority = true;
				}
				// Saves the flipped urgent flag without changing status or update time, then
				// refreshes both pages.
				dh.updateTask(tw);
				refreshView(tw, -1);
				break;
			case 5:
				setupPriorityDialog();
				break;
			case 6:
				// Indent and unindent apply only on a custom-order page other than -2, because
				// they rearrange the flattened tree held in tasks; other cases only show a toast.
				if (Options.criteria.getSortType() != Criterion.SORTTYPE.BYORDER) {
					Toast.makeText(act, act.getResources().getString(R.string.error_not_sorted_in_order),
							Toast.LENGTH_SHORT).show();
				} else if (lid == -2) {
					Toast.makeText(act, act.getResources().getString(R.string.error_not_sorted_in_order),
							Toast.LENGTH_SHORT).show();
				} else {
					TaskCollections.indent(tw, tasks);
					// load rebuilds the flat adapter from the DAO after TaskCollections changes
					// the order, then the task fragment restores the position in the list.
					load();
					ContextManager.getTaskFragment().reloadPositionInList(lid, curr_pos);
				}
				break;
			case 7:
				if (Options.criteria.getSortType() != Criterion.SORTTYPE.BYORDER) {
					Toast.makeText(act, act.getResources().getString(R.string.error_not_sorted_in_order),
							Toast.LENGTH_SHORT).show();
				} else if (lid == -2) {
					Toast.makeText(act, act.getResources().getString(R.string.error_not_sorted_in_order),
							Toast.LENGTH_SHORT).show();
				} else {
					TaskCollections.unindent(tw.lid, tw, tasks);
					load();
					ContextManager.getTaskFragment().reloadPositionInList(lid, curr_pos);
				}
				break;
			case 8:
				setupListDialog();
				break;
			case 9:
				// Photos, map and share need the full version; isFullVersion shows the upgrade
				// screen otherwise.
				if (isFullVersion()) {
					// The picture screen opens only when external storage is mounted.
					if (FolderUtil.hasStorage(true) == false) {
						Toast.makeText(act,
								act.getResources().getString(R.string.external_storage_not_mounted),
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(act, ViewPictures.class);
					intent.putExtra("_id", tw.id);
					intent.putExtra("list_id", tw.lid);
					act.startActivityForResult(intent, START_PICTURE_ATTACHMENT_REQUEST_CODE);
				}
				break;
			case 10:
				if (isFullVersion()) {
					if (!MapLibraryChecker.isMapLibraryExists()) {
						Toast.makeText(act, act.getResources().getString(R.string.no_map_library), Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent mapIntent = new Intent(act, MapsActivity.class);
					mapIntent.putExtra("_id", tw.id);
					mapIntent.putExtra("list_id", tw.lid);
					// Stored coordinates and address are passed so the map screen starts from
					// them; a task with no map sends only the two ids.
					if (tw.map != null) {
						mapIntent.putExtra("LATITUDE", tw.map.getLatitude());
						mapIntent.putExtra("LONGTITUDE", tw.map.getLongtitude());
						mapIntent.putExtra(MapsActivity.ADDRESS, tw.map.getAddress());
					}
					act.startActivityForResult(mapIntent, START_MAP_ATTACHMENT_REQUEST_CODE);
				}
				break;
			case 11:
				if (isFullVersion()) {
					Intent sendIntent = ShareHandler.handle(act, tw);
					act.startActivity(Intent.createChooser(sendIntent,
							act.getResources().getText(R.string.send_to)));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rebuilds the grid for the tapped task. If the item at curr_pos can't be cast to CTask, only
	 * the first four actions remain and positions 4 and up are not offered.
	 */
	private void prepareQuickActionBar() {
		mBar.clearAllQuickActions();
		mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_edit, R.string.edit_task));
		mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_delete, R.string.delete));
		mBar.addQuickAction(new MyQuickAction(act, R.drawable.due_add, R.string.due_date));
		mBar.addQuickAction(new MyQuickAction(act, R.drawable.reminder, R.string.reminder));
		CTask tw;
		try {
			tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (tw.priority) {
			mBar.addQuickAction(new MyQuickAction(act, R.drawable.ic_not_urgent, R.string.mark_not_urgent));
		} else {
			mBar.addQuickAction(new MyQuickAction(act, R.drawable.ic_urgent, R.string.mark_urgent));
		}
		mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_set_priority, R.string.priority));
		mBar.addQuickAction(new MyQuickAction(act, ContextManager.getString(R.string.indent), R.drawable.ic_arrow_right));
		mBar.addQuickAction(new MyQuickAction(act, ContextManager.getString(R.string.unindent), R.drawable.ic_arrow_left));

		mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_move, R.string.move));
		
		// Trial builds still show photo, map and share, flagged disabled, and the click handler
		// checks the version again through isFullVersion.
		boolean isDisabled = false;
		if (Options.VERSION_TYPE == Options.VERSION_TRIAL) {
			isDisabled = true;
		}

		// The photo label carries the count, for example "3 " plus the photos string; with no
		// photos, trial builds get the gray camera icon.
		int photoSize = tw.photos.size();
		
		if (tw.photos.size() > 0) {
			mBar.addQuickAction(new MyQuickAction(act, photoSize + " "
					+ ContextManager.getString(R.string.photos), R.drawable.ic_photo, isDisabled));
		} else {
			if (isDisabled) {
				mBar.addQuickAction(new MyQuickAction(act, photoSize + " "
						+ ContextManager.getString(R.string.photos), R.drawable.ic_camera_gray, isDisabled));
			} else {
				mBar.addQuickAction(new MyQuickAction(act, photoSize + " "
						+ ContextManager.getString(R.string.photos), R.drawable.ic_camera, isDisabled));
			}
		}
		
		if (tw.map == null) {
			mBar.addQuickAction(new MyQuickAction(act, ContextManager.getString(R.string.add_map), R.drawable.ic_map_quick_action, isDisabled));
		} else {
			mBar.addQuickAction(new MyQuickAction(act, ContextManager.getString(R.string.view_map), R.drawable.ic_map_quick_action, isDisabled));
		}
		mBar.addQuickAction(new MyQuickAction(act, ContextManager.getString(R.string.share), R.drawable.ic_share, isDisabled));
	}

	/**
	 * True only for the full version; any other version type shows the upgrade screen and returns
	 * false.
	 */
	private boolean isFullVersion() {
		if (Options.VERSION_TYPE == Options.VERSION_FULL) {
			return true;
		} else {
			UpgradeHelper.showUpgradeScreen(act, R.string.err_msg_pro_upgrade_message);
			return false;
		}
	}

	/**
	 * Reloads the current page first and restores the selection, by position when pos is not -1
	 * and otherwise by task id. Then the counterpart page reloads on a background thread: the
	 * task's own list when on -2, or -2 when on a list.
	 */
	private void refreshView(final CTask tw, int pos) {
		if(lid == -2){
			ContextManager.getTaskFragment().reloadViewAt2(-2);
			if(pos != -1){
				setSelectedItemByPosition(pos);
			}else{
				setSelectedPosition(tw.id);
			}
			new Thread(new Runnable() {
				public void run() {
					ContextManager.getTaskFragment().reloadViewAt2(tw.lid);
				}
			}).start();
		}else{
			ContextManager.getTaskFragment().reloadViewAt2(lid);
			if(pos != -1){
				setSelectedItemByPosition(pos);
			}else{
				setSelectedPosition(tw.id);
			}
			new Thread(new Runnable() {
				public void run() {
					ContextManager.getTaskFragment().reloadViewAt2(-2);
				}
			}).start();
		} 
	}

	/**
	 * Soft-deletes the tapped task. For a task in a repeat series, the master row is removed from
	 * the TASK table once getSeriesCountByMID reports 0; -1 from that call leaves the master
	 * alone.
	 */
	private void deleteTask() {
		CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
		tw.status = DAO.STATUS_MODIFIED;
		tw.getTask().updated = DateUtil.RFC3339Now();
		tw.getTask().deleted = true;
		dh.updateTask(tw);
		if (tw.masterId != 0L) {
			int count = dh.getSeriesCountByMID((int) tw.masterId);
			if (count != -1) {
				if (count == 0) {
					dh.delete(DAO.TABLES.TASK, "_id=" + tw.masterId, null);
				}
			}
		}
		// Passing curr_pos keeps the selection near the deleted row.
		refreshView(tw, curr_pos);
		Toast.makeText(act, ContextManager.getString(R.string.task_deleted, tw.getTask().title), Toast.LENGTH_LONG)
				.show();
		// The list of task lists refreshes here only on Honeycomb and later, and only when that
		// fragment exists.
		reloadTaskList();
		ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
	}

	/**
	 * Needs a due date. A reminderTime of 0 means none, so the dialog is given null instead of a
	 * time.
	 */
	private void setReminder() {
		Calendar cal = Calendar.getInstance();
		Calendar due = Calendar.getInstance();
		CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
		if (tw.getTask().due != null) {
			due.setTime(tw.getDueDate());
			CustomReminderDialog crd;
			if (tw.reminderTime == 0L) {
				crd = new CustomReminderDialog(act, cal, due, null);
			} else {
				crd = new CustomReminderDialog(act, cal, due, tw.reminderTime);
			}
			crd.setDialogResult(new CustomReminderDialog.OnMyDialogResult() {
				@Override
				public void finish(Calendar cal) {
					CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
					if (cal != null) {
						Long setRemMillis = cal.getTimeInMillis();
						Long dueMillis = tw.getDefaultReminderInMillis();
						tw.reminderTime = setRemMillis;
						// Offset is the default reminder time minus the chosen time: with a
						// default of 10,000,000 ms and a choice of 9,400,000 ms it is 600,000 ms,
						// ten minutes earlier. Clearing sets both values to 0.
						tw.reminderOffset = dueMillis - setRemMillis;
					} else {
						tw.reminderTime = 0L;
						tw.reminderOffset = 0L;
					}
					dh.updateTask(tw);
					refreshView(tw, -1);
				}
			});
			crd.show();
		} else {
			Toast.makeText(act, ContextManager.getString(R.string.err_msg_alarm_no_due_date), Toast.LENGTH_SHORT).show();
		}
	}

	private void reloadTaskList() {
		if (VersionHelper.isHoneyComb() && ContextManager.getTasklistFragment() != null) {
			ContextManager.getTasklistFragment().reload();
		}
	}

	/**
	 * The chosen row index of priority_level_array is saved as priLvl, so that array's order
	 * defines the levels.
	 */
	public void setupPriorityDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle(R.string.set_priority);
		
		final ArrayAdapter<CharSequence> aad = ArrayAdapter.createFromResource(act,
				R.array.priority_level_array, android.R.layout.simple_dropdown_item_1line);
		ad.setAdapter(aad, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
				tw.priLvl = which;
				dh.updateTask(tw);
				refreshView(tw, curr_pos);
			}
		});
		ad.show();
	}

	/**
	 * Shows each priority name with an icon. draw_res is indexed by row, and row 0 gets no icon,
	 * so its 0 entry is never loaded.
	 */
	class customPriorityAdapter extends ArrayAdapter<CharSequence> {
		int[] draw_res = new int[] { 0, R.drawable.ic_priority_lo, R.drawable.ic_priority_med,
				R.drawable.ic_priority_hi };
		LayoutInflater inflate;

		public customPriorityAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
			super(context, textViewResourceId, objects);
			inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflate.inflate(android.R.layout.simple_list_item_single_choice, null);
			TextView t = (TextView) view.findViewById(android.R.id.text1);
			t.setText(super.getItem(position));

			if (position != 0) {
				Drawable img = getContext().getResources().getDrawable(draw_res[position]);
				// Bounds must be set before setCompoundDrawables, which draws the icon at 60 by 60
				// pixels whatever its own size.
				img.setBounds(0, 0, 60, 60);
				t.setCompoundDrawables(img, null, null, null);
			}
			return view;
		}
	}

	/**
	 * Same as setupPriorityDialog, but rows come from customPriorityAdapter with icons.
	 */
	public void setupPriorityDialog2() {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle(R.string.set_priority);
		String[] strArr = act.getResources().getStringArray(R.array.priority_level_array);
		customPriorityAdapter cpa = new customPriorityAdapter(act, android.R.layout.simple_list_item_single_choice,
				strArr);
		ad.setAdapter(cpa, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);
				tw.priLvl = which;
				dh.updateTask(tw);
				refreshView(tw, curr_pos);
			}
		});
		ad.show();
	}

	/**
	 * Moves the tapped task to the list picked from all lists in the DAO; the row index picks the
	 * entry in all_list.
	 */
	public void setupListDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle(R.string.move_to);
		final List<CTaskList> all_list = CloudTask.dh.getAllList();

		TaskListArrayAdapter tla = new TaskListArrayAdapter(act, android.R.layout.simple_list_item_1, all_list);

		ad.setAdapter(tla, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CTaskList ctl = all_list.get(which);
				CTask tw = (CTask) currAdapterView.getItemAtPosition(curr_pos);

				// Moving is a soft delete of the original row, then an insert of the same object
				// into the target list. The delete must be saved before the fields below are
				// reset, because both steps use tw.
				tw.status = DAO.STATUS_MODIFIED;
				tw.getTask().updated = DateUtil.RFC3339Now();
				tw.getTask().deleted = true;
				dh.updateTask(tw);

				tw.status = DAO.STATUS_MODIFIED;
				tw.getTask().updated = DateUtil.RFC3339Now();
				tw.getTask().deleted = false;
				
				// Clearing the task's id means the re-added row carries no id from the original.
				tw.getTask().id = null;
				if(tw.masterId > 0L){
					//move it as individual task, not in series
					tw.masterId = 0L;
				}
				
				
				tw.lid = ctl.id;
				dh.addTask(tw);
				// The adapter and list-of-lists refresh run through runOnUiThread.
				act.runOnUiThread(new Runnable() {
					public void run() {
						ContextManager.getTaskFragment().refreshAdapter();
						reloadTaskList();
					}
				});
				ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
			}
		});
		ad.show();
	}
	
	/**
	 * Appends root's descendants to list in depth-first order and returns that same list; children
	 * A (with child A1) and B give [A, A1, B].
	 */
	public List<CTask> getListFromTree(List<CTask> list, GTree<CTask> root) {
		for (GTree<CTask> t : root.getChildren()) {
			list.add(t.data);
			if (t.hasChildren()) {
				getListFromTree(list, t);
			}
		}
		return list;
	}

	/**
	 * Prints the tree to standard output, one line per task with id, indent spaces, depth n,
	 * title, parent, sibling and position; an indent of 3 formats " " to three spaces.
	 */
	public void print(GTree<CTask> root, int n) {
		for (GTree<CTask> gt : root.getChildren()) {
			int numberOfSpaces = gt.getData().indent;
			String s = numberOfSpaces == 0 ? "" : String.format("%" + numberOfSpaces + "s", " ");
			System.out.println(gt.getData().id + " : " + s + n + ": " + gt.getData().getTask().title.toString() + " :"
					+ gt.getData().parent + ", " + gt.getData().sibling + ", " + gt.getData().getTask().position);
			if (gt.hasChildren()) {
				print(gt, n + 1);
			}
		}
	}

	/**
	 * Handles drags only on a TaskAdapter. TaskCollections.insertTo moves the task within tasks,
	 * and on success the row moves in the adapter and load rebuilds the page from the DAO.
	 */
	DraggableListView.DropListener onDropListener = new DraggableListView.DropListener() {
		public void drop(int from, int to) {
			if (lv.getAdapter() instanceof TaskAdapter) {
				TaskAdapter adapter = (TaskAdapter) lv.getAdapter();
				CTask frItem = adapter.getItem(from);
				boolean isSucc = TaskCollections.insertTo(tasks, from, to);
				if (isSucc) {
					adapter.remove(frItem);
					adapter.insert(frItem, to);
					load();
				}
			}
		}
	};
	

}
