/*
 * Supplies the pages of a ViewPager, one per CTaskList entry. An entry with id -1 becomes the
 * tasklists layout wrapped by a TaskListView; any other id becomes the task_list layout wrapped by
 * a TaskView for that list id. Each page's holder is stored in viewHolders by position and also
 * set as the view's tag. The scrollPos array, one slot per list, is handed to TaskListView and
 * written out and read back through ScrollState. Because getItemPosition returns POSITION_NONE,
 * refresh rebuilds every page, which is how a list given to setList reaches the pager.
 */
package com.obbemex.tasksntodos.Adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.TaskView;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.TaskList.TaskListView;
import com.obbemex.tasksntodos.UI.ScrollState;
import com.jakewharton.android.view.TitleProvider;

import java.util.HashMap;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter implements TitleProvider {
	//data
	private List<CTaskList> ctl;
	
	/**
	 * One int per list position, starting at 0; the array reference itself goes into TaskListView,
	 * so whatever is stored there is what saveState writes out.
	 */
	private int []scrollPos;
	
	private LayoutInflater mInflater;
	
	/**
	 * Maps position to its TaskListView or TaskView; a re-instantiated position overwrites its
	 * entry, and destroyItem leaves entries in place.
	 */
	private HashMap<Integer, Object> viewHolders;
		
	private Context context;		
	
	public ViewPagerAdapter(Context c, List<CTaskList> ctl) {
		this.ctl = ctl;
		this.context = c;
		mInflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		viewHolders = new HashMap<Integer, Object>();
		scrollPos  = new int[ctl.size()];
		for (int i = 0; i < ctl.size(); i++)
			scrollPos[i] = 0;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);	
	}
	
	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		return ctl.size();
	}
	
	public int getViewAtPosition(int pos){
		return pos;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View convertView;
		// Id -1 picks the list-overview page instead of a page of tasks.
		if (ctl.get(position).id == -1){
			convertView = mInflater.inflate(R.layout.tasklists, null);
		}else{
			convertView = mInflater.inflate(R.layout.task_list, null);
		}
		
		if (ctl.get(position).id == -1){			
			TaskListView tlv = new TaskListView((Activity)context, convertView, scrollPos, position);
			viewHolders.put(position, tlv);
			convertView.setTag(tlv);
		}else{
			int list_id = ctl.get(position).id;
			
			TaskView tv = new TaskView((Activity)context, convertView, list_id);
			
			viewHolders.put(position, tv);
			
			convertView.setTag(tv);
		}
		
		((ViewPager) collection).addView(convertView, 0);
		
		// The view itself is the page key, matched by identity in isViewFromObject.
		return convertView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);	
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state instanceof ScrollState){
			// Replaces the whole array, so only pages instantiated after this receive the restored
			// reference.
			scrollPos = ((ScrollState)(state)).getScrollPos();
		}	
	}
	
	@Override
	public Parcelable saveState() {
		return new ScrollState(scrollPos);
	}

	@Override
	public void startUpdate(View container) {

	}
	
	@Override
	public int getItemPosition(Object object){
		// Tells the pager that every page is gone, so notifyDataSetChanged destroys and recreates
		// all of them.
		return POSITION_NONE;
	}

	public void setList(List<CTaskList> ctl){
		this.ctl = ctl;
		// Resets every scroll position to 0 and does not notify the pager; refresh must follow.
		scrollPos  = new int[ctl.size()];
		for (int i = 0; i < ctl.size(); i++)
			scrollPos[i] = 0;
	}
	
	public HashMap<Integer, Object> getViewHolders(){
		return viewHolders;
	}

	@Override
	public String getTitle(int postition) {
		return ctl.get(postition).getTaskList().title;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

}
