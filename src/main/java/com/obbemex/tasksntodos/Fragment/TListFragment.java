/*
 * Shows the task lists in a reorderable TouchListView, with a synthetic all-lists entry (id -2)
 * put at position 0 ahead of CloudTask.dh.getAllList(). A tap reports the list id through
 * OnListSelectedListener. A long press on a real list opens a quick action bar for edit, delete,
 * share and duplicate, where the last two need the full version. A drop rewrites the order of each
 * real list to its new index. Add and edit go through TaskListAdd with request code 2, and
 * onActivityResult then reloads, notifies OnDataChangedListener and starts a task-list sync. Both
 * listeners are called without null checks, so they must be set before use.
 */
package com.obbemex.tasksntodos.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskListAdd;
import com.obbemex.tasksntodos.Adapter.TaskListArrayAdapter;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.MyQuickAction;
import com.obbemex.tasksntodos.Util.UpgradeHelper;

import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.util.List;

import library.TouchListView;

public class TListFragment extends Fragment {
	private TouchListView lvTaskList;
	private Button btnAddList;
	/**
	 * Position of the last long-pressed row, 0 until one is pressed; read by the quick actions,
	 * deleteList and onActivityResult.
	 */
	private int currSelection;
	//data
	private List<CTaskList> tlList;
	
	/**
	 * Wraps tlList, so changes made through tlList show after notifyDataSetChanged.
	 */
	private TaskListArrayAdapter adapter;
	
	private QuickActionWidget mBar;
		
	private OnListSelectedListener mSelectedListener;

	private OnDataChangedListener mOnDataChanged;
	
	private View mView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {						
		super.onActivityCreated(savedInstanceState);
	}	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and kept, so list state survives view recreation.
		if (mView == null) {
			mView = inflater.inflate(R.layout.tasklists, null, false);						
			initView(mView);			
		} else {
			// reuse the existing view, detaching it from its previous parent
			ViewGroup viewGroup = (ViewGroup) mView.getParent();
			// A view may have only one parent; returning it while still attached elsewhere would
			// throw IllegalStateException.
			if (viewGroup != null) {
				viewGroup.removeView(mView);
			}
		}
		
		return mView;
		
	}
	
	private void initTaskList() {
		tlList = CloudTask.dh.getAllList();
		// The list returned by getAllList must accept add(0, …) below.
		CTaskList fakeAllList = new CTaskList();
        TaskList allList = new TaskList();
        
        allList.title = ContextManager.getString(R.string.all_list);
        fakeAllList.setTask(allList);
        // Id -2 marks the synthetic entry; long-press, drag and reorder code skip it by this
        // value.
        fakeAllList.id = -2;
        fakeAllList.color = 0;
        
        tlList.add(0, fakeAllList);
	}
	
	public void reload(){
		initTaskList();
		
		// A new adapter over the fresh tlList replaces the old one; invalidateViews redraws
		// visible rows.
		adapter = new TaskListArrayAdapter(getActivity(), R.layout.tasklist_item, tlList);		
		
		lvTaskList.setAdapter(this.adapter);
		lvTaskList.invalidateViews();
	}
	
	private void initView(View v){
		lvTaskList = (TouchListView) v.findViewById(R.id.lvTaskList);		
		btnAddList = (Button) v.findViewById(R.id.addlist);
		

		initTaskList();
		prepareQuickActionBar();
		
		adapter = new TaskListArrayAdapter(getActivity().getApplicationContext(), R.layout.tasklist_item, 
				 tlList);		
		
		lvTaskList.setAdapter(this.adapter);		
		// Single choice lets setChecked highlight exactly one row.
		lvTaskList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		if (btnAddList != null){
			btnAddList.setOnClickListener(mOnAddListClickListener);
		}
		
		lvTaskList.setOnItemClickListener(mOnItemClickListener);		
		
		lvTaskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				currSelection = position;
				// The all-lists entry gets no bar, but its long click is still consumed.
				if (tlList.get(currSelection).id != -2){
					mBar.show(view);				
				}
				// Returns true, so the long click is consumed and no item click follows it.
				return true;
			}
		});

		lvTaskList.setDropListener(onDrop);
		lvTaskList.setRemoveListener(onRemove);								
	}
	
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			CTaskList frItem = adapter.getItem(from);
			CTaskList toItem = adapter.getItem(to);
			
			// Either end being the synthetic entry aborts the drop with a toast; since it sits at
			// 0, this also blocks dropping a list above it, such as from 3 to 0.
			if (frItem.id == -2 || toItem.id == -2){
				Toast.makeText(getActivity(), 
						ContextManager.getString(R.string.move_list_error), 
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			adapter.remove(frItem);
			// Example: [All, A, B, C] dropped from 1 to 3 becomes [All, B, C] then [All, B, C, A],
			// and the loop sets B=1, C=2, A=3.
			adapter.insert(frItem, to);
			
			List<CTaskList> tlList = adapter.getLists();
			
			for (int ind = 0; ind < tlList.size(); ind ++){
				CTaskList ctl = tlList.get(ind);
				
				if (ctl.id == -2) continue;
				
				ctl.order = ind;
				// Each real list is written, not only the moved ones, and orders start at 1
				// because index 0 is the synthetic entry.
				CloudTask.dh.updateTasklist(ctl);
				
			}
						
			ContextManager.getTaskFragment().reload();
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {				
			// Only the adapter changes here; the database is left untouched.
			adapter.remove(adapter.getItem(which));	        
		}
	};
	
	private View.OnClickListener mOnAddListClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View arg0) {										
            Intent i = new Intent(getActivity(), TaskListAdd.class);
            i.putExtra("TASK_LIST_ACTION", 1);
            // Started from the activity, so its result goes to the activity's onActivityResult and
            // reaches this fragment only if the activity forwards it.
            getActivity().startActivityForResult(i, 2);
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CTaskList tl = tlList.get(position);
			// For the synthetic entry the listener receives -2.
			mSelectedListener.onListSelected(tl.id);
		}				
	};	
	
	public interface OnListSelectedListener{
		public void onListSelected(int lid);
	}	
	
	public void setListSelected(OnListSelectedListener mOnListener) {
		mSelectedListener = mOnListener;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	public interface OnDataChangedListener {
		public void onDataChanged();
	}
	
	public void setDataChanged(OnDataChangedListener onDataChanged) {
		mOnDataChanged = onDataChanged;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){						 
		// Code 2 serves both add (action 1) and edit (action 2) from TaskListAdd.
		case 2:
			if (resultCode == Activity.RESULT_OK){
				reload();				
				
				mOnDataChanged.onDataChanged();						
				
				// Checks the last long-pressed row, or row 0 if none was pressed, and uses its
				// title as the task fragment's filter.
				setChecked(currSelection);
				ContextManager.getTaskFragment().setFilterInd(tlList.get(currSelection).getTaskList().title);
				ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASKLIST", false);
			}
			
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setChecked(final int position) {
	   if (lvTaskList != null &&
			   lvTaskList.getAdapter().getCount() >= position ){
		   // Posting defers the check until the list view has laid out the new adapter's rows.
		   lvTaskList.post(new Runnable() {			
				@Override
				public void run() {						
					lvTaskList.setItemChecked(position, true);
				}
			});
	   }
	}
	
	private void prepareQuickActionBar() {		
		mBar = new QuickActionBar(getActivity());
		mBar.addQuickAction(new MyQuickAction(getActivity(), R.drawable.m_edit, R.string.edit_tasklist));		
    	mBar.addQuickAction(new MyQuickAction(getActivity(), R.drawable.m_delete, R.string.delete));
    	  	
    	// Edit and delete are always enabled, while share and duplicate are disabled unless
    	// VERSION_FULL; the order of the adds sets the positions handled in mActionListener.
    	boolean isDisabled = true;
    	
    	if (Options.VERSION_TYPE == Options.VERSION_FULL)
    		isDisabled = false;
    	
    	mBar.addQuickAction(new MyQuickAction(getActivity(), R.drawable.m_share, R.string.share, isDisabled));
    	mBar.addQuickAction(new MyQuickAction(getActivity(), R.drawable.ic_copy_list, R.string.duplicate, isDisabled));
    	    	
    	mBar.setOnQuickActionClickListener(mActionListener);
    }
    
    private QuickActionWidget.OnQuickActionClickListener mActionListener =
            new QuickActionWidget.OnQuickActionClickListener() {
        public void onQuickActionClicked(QuickActionWidget widget, int position) {
        	// currSelection was set by the long click that opened the bar.
        	CTaskList tlWrap = tlList.get(currSelection);
            switch (position) {
            	case 0: //edit task list            		
            		Intent i = new Intent(getActivity(), TaskListAdd.class); 
            		i.putExtra("TASK_LIST_ACTION", 2);					
					i.putExtra("TASK_LIST_ID", tlWrap.id);					
					
					// Started from the fragment, so the result returns to this fragment's
					// onActivityResult under case 2.
					startActivityForResult(i, 2); 
            		break;
    			case 1: //delete            		
    				AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(getActivity());
    				AlertBuilder.setTitle(R.string.dialog_confirm_delete_tasklist);
    				AlertBuilder.setPositiveButton(R.string.confirm, 
    						new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {										
    								// Deletion runs only after the user confirms; the negative
    								// button just closes the dialog.
    								deleteList();
    							}
    				});
    				AlertBuilder.setNegativeButton(R.string.cancel, 
    						new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {															
    							}
    				});
    				AlertBuilder.show();        			
            		break;
            	case 2: //share            			
        			// Rechecks the version, showing the upgrade screen and doing nothing when it
        			// is not full.
        			if (isFullVersion())
        				ContextManager.getTaskFragment().shareTaskAt(tlWrap.id);
        			
            		break;
            	case 3: //duplicate            			
        			if (isFullVersion())
        				ContextManager.getTaskFragment().duplicateListAt(tlWrap.id);
        			
            		break;
            }
        }

    };
    
    private boolean isFullVersion() {
		if (Options.VERSION_TYPE == Options.VERSION_FULL)
			return true;				
						
		// Showing the upgrade screen is a side effect of a false result.
		UpgradeHelper.showUpgradeScreen(this.getActivity(), R.string.err_msg_pro_upgrade_message);
		
		return false;
	}
    
    /**
     * Soft delete: the row leaves the shown list but stays in the database, flagged by status 1
     * and isDeleted 1, and so do its tasks, as in TaskListView. A task-list sync is then started.
     * The default list (isDefault 1) is refused with a toast.
     */
    public void deleteList() {
    	final CTaskList tlWrap = tlList.get(currSelection);        				
    	if (tlWrap.isDefault == 1) {
    		Toast.makeText(getActivity(), ContextManager.getString(R.string.default_list_delete_error), Toast.LENGTH_LONG).show();
    		return;
    	}
        // tlWrap is held before removal, so its fields and title stay usable after the row leaves
        // tlList.
        tlList.remove(currSelection);
        
        ((TaskListArrayAdapter)lvTaskList.getAdapter()).notifyDataSetChanged();
        
        //mark as deleted        
        tlWrap.status = DAO.STATUS_MODIFIED;
        tlWrap.isDeleted = 1;
        
        CloudTask.dh.updateTasklist(tlWrap);
        ContentValues cv = new ContentValues();
        // Every task whose list_id matches is flagged deleted and modified, with s_mod_time set to
        // the current RFC 3339 time.
        cv.put("_deleted", Integer.valueOf(DAO.TASK_DELETED));
        cv.put("s_mod_time", DateUtil.RFC3339Now());
        cv.put("_status", Integer.valueOf(DAO.STATUS_MODIFIED));
        CloudTask.dh.getDb().update("TASK", cv, "list_id=?", new String[] { String.valueOf(tlWrap.id) });
                        
        mOnDataChanged.onDataChanged();
		
		Toast.makeText(getActivity(), ContextManager.getString(R.string.tasklist_deleted, tlWrap.getTaskList().title), Toast.LENGTH_LONG).show();
		
		// The task-list sync runs after both database updates.
		ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASKLIST", false);
    }		

}
