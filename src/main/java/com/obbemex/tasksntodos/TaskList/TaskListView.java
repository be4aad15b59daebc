/*
 * Drives the task-list panel: it loads every list, puts a synthetic "All list" row with id -2 at
 * index 0, and binds them to a drag-sortable TouchListView. A tap switches the task fragment to
 * that list. A long press records currSelection and opens a quick-action bar whose edit, delete,
 * share and duplicate handlers read that same index. Dragging rewrites every real list's order in
 * storage. Deleting marks the list and its tasks as deleted and modified, then reloads the
 * fragment and starts a sync. The caller's scrollPos array is shared, so the first visible row
 * survives the view being rebuilt.
 */
package com.obbemex.tasksntodos.TaskList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.TaskListAdd;
import com.obbemex.tasksntodos.Adapter.TaskListArrayAdapter;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.MyQuickAction;
import com.obbemex.tasksntodos.Util.UpgradeHelper;

import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.util.List;

import library.TouchListView;

public class TaskListView {
    /**
     * Rows in display order, with "All list" at index 0, so real lists sit at indexes 1 and up.
     */
    private List<CTaskList> tlList;
    private TouchListView lvTaskList;
    private Activity act;
    private QuickActionWidget mBar;
    /**
     * Row index saved by the last long press; the quick-action handler and deleteList both read
     * it, so it must be set before the bar is shown.
     */
    private int currSelection;
    private TaskListArrayAdapter adapter;
    
    public TaskListView(Activity act, View convertView, final int[] scrollPos, final int position) {
        this.act = act;
        lvTaskList = (TouchListView) convertView.findViewById(R.id.lvTaskList);
        tlList = CloudTask.dh.getAllList();

        //add fake list for list we call "All list". 
        CTaskList fakeAllList = new CTaskList();
        fakeAllList.setTask(new TaskList());
        fakeAllList.getTaskList().title = ContextManager.getString(R.string.all_list);
        // -2 is the marker for the synthetic row; long press, drop and the reorder loop all test
        // for it so that the row can never be edited, moved or saved.
        fakeAllList.id = -2;
        tlList.add(0, fakeAllList);
        
        prepareQuickActionBar();
        adapter = new TaskListArrayAdapter(act.getApplicationContext(), R.layout.tasklists, tlList);
        lvTaskList.setAdapter(adapter);
        
        // Single choice mode is only set on Honeycomb and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            lvTaskList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        
        lvTaskList.setOnItemClickListener(mOnItemClickListener);
        lvTaskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                currSelection = arg2;
                
                //do not popup menu if click on "All list".
                if(tlList.get(currSelection).id != -2){
                    mBar.show(arg1);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        lvTaskList.setDropListener(onDrop);
        lvTaskList.setRemoveListener(onRemove);
        
        //set the last list selection.
        lvTaskList.setSelection(scrollPos[position]);
        
        /* scroll listener using to save the current state
         * and restore position on resume.
         * We don't need to implement onScrollStateChanged. 
         */
        lvTaskList.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                
                // Writes into the caller's array, which is how the saved position outlives this
                // object.
                scrollPos[position] = firstVisibleItem;

            }
        });
    }
    
    private void prepareQuickActionBar(){
        mBar = new QuickActionBar(act);
        mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_edit, R.string.edit_tasklist));
        mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_delete, R.string.delete));
        
        boolean isDisabled = true;
        if(Options.VERSION_TYPE == Options.VERSION_FULL)isDisabled = false;
        
        // Share and duplicate are added disabled unless the build is the full version, and their
        // click cases check the version again through isFullVersion.
        mBar.addQuickAction(new MyQuickAction(act, R.drawable.m_share, R.string.share, isDisabled));
        mBar.addQuickAction(new MyQuickAction(act, R.drawable.ic_copy_list, R.string.duplicate, isDisabled));
        mBar.setOnQuickActionClickListener(mActionListener);
    }
    
    private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {
        @Override
        public void onQuickActionClicked(QuickActionWidget widget, int position) {

            // Uses the index stored by the long press, not the position of the action.
            CTaskList tlWrap = tlList.get(currSelection);

            switch (position) {

            // The case numbers follow the order in which prepareQuickActionBar added the actions:
            // 0 edit, 1 delete, 2 share, 3 duplicate.
            case 0:
                Intent i = new Intent(act, TaskListAdd.class);
                i.putExtra("TASK_LIST_ACTION", 2);
                i.putExtra("TASK_LIST_ID", tlWrap.id);
                // Opens the list editor in action mode 2 for this list id, using request code 2 so
                // the activity can tell its result apart.
                act.startActivityForResult(i, 2);
                break;
            case 1:
                AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(act);
                AlertBuilder.setTitle(R.string.dialog_confirm_delete_tasklist);
                AlertBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion happens only after the user confirms; cancel does nothing.
                        deleteList();
                    }
                });

                AlertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertBuilder.show();
                break;
            case 2:
                if(isFullVersion()){
                    ContextManager.getTaskFragment().shareTaskAt(tlWrap.id);
                }
                break;
            case 3://duplicate
                if(isFullVersion()){
                    ContextManager.getTaskFragment().duplicateListAt(tlWrap.id);
                }
                break;
            default:
                break;
            }
        }
    };
    
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        
        @Override
        public void drop(int from, int to) {
            
            CTaskList frItem = adapter.getItem(from);
            CTaskList toItem = adapter.getItem(to);
            
            // A drag to or from the "All list" row shows an error and changes nothing.
            if(frItem.id == -2 || toItem.id == -2){
                Toast.makeText(act, ContextManager.getString(R.string.move_list_error), Toast.LENGTH_SHORT).show();
                return;
            }
            
            adapter.remove(frItem);
            // The item is removed and then inserted at the target index, so the rows in between
            // shift by one.
            adapter.insert(frItem, to);
            List<CTaskList> tlList = adapter.getLists();
            CTaskList ctl = null;
            
            //we reset the order number for each list.
            for(int ind = 0; ind < tlList.size(); ind++){
            	ctl = tlList.get(ind);
            	if(ctl.id != -2){
	            	ctl.order = ind;
	            	CloudTask.dh.updateTasklist(ctl);
            	}
            }
            
            // Reloads the fragment so that it reads the new order back from storage.
            ContextManager.getTaskFragment().reload();

        }
    };
    
    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        
        @Override
        public void remove(int which) {
            adapter.remove(adapter.getItem(which));
        }
     };
     
     private boolean isFullVersion() {
         boolean isFullVersion = true;

         if(Options.VERSION_TYPE != Options.VERSION_FULL){
             UpgradeHelper.showUpgradeScreen(act, R.string.err_msg_pro_upgrade_message);
             isFullVersion = false;
         }

         return isFullVersion;
     }
     
     public void refresh(){
         ((TaskListArrayAdapter) lvTaskList.getAdapter()).notifyDataSetChanged();
     }
     
     private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                 long arg3) {

             Adapter adapter = arg0.getAdapter();
             // Tapping "All list" passes -2 to switchList.
             int id = ((CTaskList) adapter.getItem(arg2)).id;
             ContextManager.getTaskFragment().switchList(id);
         }
     };
     
     private void deleteList(){
        CTaskList tlWrap = tlList.get(currSelection);
        // A list whose isDefault is 1 cannot be deleted; only a toast is shown.
        if (tlWrap.isDefault == 1) {
            Toast.makeText(act, ContextManager.getString(R.string.default_list_delete_error), Toast.LENGTH_LONG).show();
        } else {
            tlList.remove(currSelection);
            ((TaskListArrayAdapter) lvTaskList.getAdapter()).notifyDataSetChanged();
            tlWrap.status = DAO.STATUS_MODIFIED;
            tlWrap.isDeleted = 1;
            
            // The list row is kept but flagged as deleted and modified, so a later sync can send
            // the deletion.
            CloudTask.dh.updateTasklist(tlWrap);
            ContentValues cv = new ContentValues();
            
            cv.put("_deleted", Integer.valueOf(DAO.TASK_DELETED));
            cv.put("s_mod_time", DateUtil.RFC3339Now());
            cv.put("_status", Integer.valueOf(DAO.STATUS_MODIFIED));
            // Marks every task whose list_id matches as deleted and modified, with the current RFC
            // 3339 time as its modification time, so the tasks are synced together with their
            // list.
            CloudTask.dh.updateTable("TASK", cv, "list_id=" + tlWrap.id);
            
            Toast.makeText(act, ContextManager.getString(R.string.tasklist_deleted, tlWrap.getTaskList().title), Toast.LENGTH_LONG).show();
            // The toast is shown even when there is no task fragment; reload and the task-list
            // sync run only when one exists.
            if(ContextManager.getTaskFragment() != null){
                ContextManager.getTaskFragment().reload();
                ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASKLIST", false);
            }
        }
    }
}
