/*
 * Edits the title of one task list: TASK_LIST_ACTION 1, also the default, builds a new list with
 * colour 0, and any other value loads the list with TASK_LIST_ID through CloudTask's shared DAO.
 * Save writes the typed title into the list, then adds or updates it marked as modified and
 * finishes with RESULT_OK. Cancel finishes without setting a result.
 */
package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.EditTextUtil;
import com.obbemex.tasksntodos.Util.MiscUtils;

public class TaskListAdd extends Activity{
	private EditText eTlist;
	private Button btSave,btCancel;
	/**
	 * Closing without setResult leaves the caller with the default RESULT_CANCELED.
	 */
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			MiscUtils.dismissKeyboard(getApplicationContext(),v);
			finish();
		}

	};
	
	private View.OnClickListener mOnAddClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			// The title is stored untrimmed and before validation; the check below only rejects
			// input that is empty after trimming, such as three spaces.
			tList.title = eTlist.getText().toString();
			
			if(eTlist.getText().toString().trim().length() > 0)
			{
				MiscUtils.dismissKeyboard(getApplicationContext(),v);
					
				if(type == 1)
				{
					tlWrap.status = DAO.STATUS_MODIFIED;
					CloudTask.dh.addTasklist(tlWrap);
					Toast.makeText(getOuterClass(),ContextManager.getString(R.string.tasklist_added,tlWrap.getTaskList().title),Toast.LENGTH_SHORT).show();
				}
				else
				{
					tlWrap.status = DAO.STATUS_MODIFIED;
					CloudTask.dh.updateTasklist(tlWrap);
					Toast.makeText(getOuterClass(),ContextManager.getString(R.string.tasklist_updated),Toast.LENGTH_SHORT).show();
				}
				
				// Only reached with a non-blank title, so a blank save keeps the screen open and
				// shows the warning toast.
				setResultCode(RESULT_OK);
			}
			else
			{
				Toast.makeText(getOuterClass(), ContextManager.getString(R.string.tasklist_add_empty), Toast.LENGTH_LONG).show();
			}
		}

	};
	private TaskList tList;
	private int type;
	private int tasklist_id;
	private CTaskList tlWrap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasklist_add);
		eTlist = (EditText)findViewById(R.id.etTasklist);
		btSave = (Button)findViewById(R.id.btnSave);
		btCancel = (Button)findViewById(R.id.btnCancel);
		
		EditTextUtil.addClearButton(this,eTlist);
		
		btSave.setOnClickListener(mOnAddClickListener);
		btCancel.setOnClickListener(mOnCancelClickListener);
		
		Intent i = getIntent();
		type = i.getIntExtra("TASK_LIST_ACTION", 1);
		
		if(type == 1)
		{
			tList = new TaskList();
			tlWrap = new CTaskList();
			tlWrap.setColor(0);
			tlWrap.setTask(tList);
			eTlist.requestFocus();
			// New lists open with the keyboard up on the empty field; edits instead prefill the
			// current title.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		else
		{
			tasklist_id = i.getIntExtra("TASK_LIST_ID", -1);
			tlWrap = CloudTask.dh.getTaskListById(tasklist_id);
			tList = tlWrap.getTaskList();
			eTlist.setText(tList.title);
		}
		
	}
	
	private TaskListAdd getOuterClass(){
		return this;
	}

	private void setResultCode(int code)
	{
		setResult(code);
		finish();
	}
}
