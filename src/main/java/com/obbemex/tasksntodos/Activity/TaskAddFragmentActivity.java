/*
 * Hosts an AddTaskFragment built from the intent's action, task id and list id, and adds it only
 * on a fresh start.
 */
package com.obbemex.tasksntodos.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obbemex.tasksntodos.Fragment.AddTaskFragment;
import com.obbemex.tasksntodos.R;

public class TaskAddFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_taskadd);
		// A recreated screen already has its fragment back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		int task_action = getIntent().getIntExtra("TASK_ACTION",1);
    	// The id arrives as a long and is narrowed to int, so values beyond the int range wrap; a
    	// missing id gives 0, a missing action 1 and a missing list id -1.
    	int task_id = (int)getIntent().getLongExtra("TASK_ID", 0);
    	int tasklist_id = getIntent().getIntExtra("TASK_LIST_ID", -1);	
    	AddTaskFragment atf = new AddTaskFragment(task_action,task_id,tasklist_id,true);
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	ft.add(R.id.taskaddFragment,atf,"AT");
    	ft.commit();
    	// Runs the add at once, so the fragment is attached before onCreate returns.
    	fm.executePendingTransactions();
	}

}
