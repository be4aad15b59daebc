/*
 * Fills a spinner with task lists, showing each list's title in both the closed spinner and its
 * drop-down. The list is held in this class and swapped through changeData, and count, item lookup
 * and both views read that field instead of the base adapter's storage.
 */
package com.obbemex.tasksntodos.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;

import java.util.List;

public class SpinnerArrayAdapter extends ArrayAdapter<CTaskList> {
	
    /**
     * Source of truth for count and items; changeData replaces it without touching the list given
     * to the superclass.
     */
    private List<CTaskList> taskLists;
    LayoutInflater inflater;
  
    public SpinnerArrayAdapter(Context context, int textViewResourceId,
    		List<CTaskList> results) {
        super(context, textViewResourceId, results);
        taskLists = results;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    }
    
    public void changeData(List<CTaskList> results){
    	taskLists = results;
    	// The view then asks again for getCount and getItem, which read the new list.
    	this.notifyDataSetChanged();
    }
     
    public int getCount(){
       return taskLists.size();
    }
     
    public CTaskList getItem(int position){
       return taskLists.get(position);
    }
 
    public long getItemId(int position){
       // Every row reports id 0, so ids cannot tell lists apart; callers must use the position.
       return 0;
    }
 
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row;
        
        // Drop-down rows use the app's own layout and are inflated new on every call.
        row = inflater.inflate(R.layout.custom_spinner_layout, null);
        TextView tvTitle = (TextView)row.findViewById(R.id.tvTitle);
 
        tvTitle.setText(taskLists.get(position).getTaskList().title);
 
        return row;
    }
 
    public View getView(int position, View convertView, ViewGroup parent){
        View row;
 
        row = inflater.inflate(android.R.layout.simple_spinner_item, null);
        TextView tvTitle = (TextView)row.findViewById(android.R.id.text1);
 
        tvTitle.setText(taskLists.get(position).getTaskList().title);
        // The closed spinner uses the platform item layout, with its text colour forced to black.
        tvTitle.setTextColor(Color.BLACK);
 
        return row;
    }
}
