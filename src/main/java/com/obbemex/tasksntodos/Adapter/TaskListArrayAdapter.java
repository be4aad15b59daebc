/*
 * Binds CTaskList entries into tasklist_item rows, each showing the list title and a
 * completed/total badge. The combined list with id -2 takes its counts from DAO-wide totals, while
 * other lists count their own tasks. The text size preference is read once in the constructor and
 * applied only to newly inflated rows.
 */
package com.obbemex.tasksntodos.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.ContextManager;

import java.util.ArrayList;
import java.util.List;

public class TaskListArrayAdapter extends ArrayAdapter<CTaskList> {

	/**
	 * Backing list for getItem and getCount. After changeData, it is also mirrored into
	 * ArrayAdapter's storage.
	 */
	private List<CTaskList> tlList;
	private LayoutInflater inflater;
	private Context ctx;
	private Typeface ROBOTO_BOLD_TYPEFACE = ContextManager.getRobotoBoldFont();
	private int textSize = Constants.TEXT_SIZE.MEDIUM.value();
	private float text_size_extra_large,text_size_extra_small, text_size_small, text_size_normal, text_size_large, text_size_extra_double_small;
	
	public TaskListArrayAdapter(Context context, int textViewResourceId, List<CTaskList> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tlList = objects;
		ctx = context;
		initTextSize();		
	}
	
	/**
	 * mTextSize is stored as a string and parsed, so a non-numeric value throws
	 * NumberFormatException from the constructor. Sizes are pixel values from dimension resources.
	 */
	public void initTextSize() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);		
		textSize = Integer.parseInt(sp.getString("mTextSize", String.valueOf(Constants.TEXT_SIZE.MEDIUM.value())));
		
		text_size_extra_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_small);
		text_size_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_small);
		text_size_normal = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_normal);
		text_size_large = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_large);
		text_size_extra_large = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_large);
		text_size_extra_double_small = ctx.getResources().getDimensionPixelSize(R.dimen.textsize_item_extra_double_small);
	}
	
	public List<CTaskList> getLists() {
		return tlList;
	}
	
	@Override
	public CTaskList getItem(int position) {
		return tlList.get(position);
	}
	
	@Override
	public int getCount() {
		return tlList.size();
	}
	
	/**
	 * Unlike TaskAdapter, this also refills ArrayAdapter's own storage, keeping it in step with
	 * tlList, which getItem and getCount read. The rows are copied first, because that storage may
	 * be tlList itself.
	 */
	public void changeData(List<CTaskList> tlList) {
		this.tlList = tlList;
		List<CTaskList> rows = new ArrayList<CTaskList>(tlList);
		super.clear();
		super.addAll(rows);
		notifyDataSetChanged();		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TLViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tasklist_item, null);
			holder = new TLViewHolder();
			holder.tvTasklist = (TextView) convertView.findViewById(R.id.tvTasklist);
			holder.badge = (TextView) convertView.findViewById(R.id.badge);
			holder.tvTasklist.setTypeface(ROBOTO_BOLD_TYPEFACE);
			holder.badge.setTypeface(ROBOTO_BOLD_TYPEFACE);	
			
			// Applied only when a row is inflated, since recycled rows keep their sizes. Case 1
			// leaves the layout's sizes.
			switch(textSize) {
			
			case 0:  // SMALL
				holder.tvTasklist.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_normal);
				holder.badge.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_small);
				break;
			case 1:
				break;
			case 2: // LARGE
				holder.tvTasklist.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_extra_large);
				holder.badge.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size_large);
				break;
			}
			
			
			convertView.setTag(holder);
		} else {
			holder = (TLViewHolder) convertView.getTag();
		}

		// Goes through the overridden getItem, so it reads tlList.
		CTaskList tlw = getItem(position);
		tlw.getTasks();

		int cCount;
		int tCount;
		
		// -2 is the combined list of all tasks
		if (tlw.id == -2) {
			cCount = CloudTask.dh.getCompletedCount();
			tCount = CloudTask.dh.getTotalCount();
		} else {
			cCount = tlw.getCompletedCount();
			tCount = tlw.getTaskCount();
		}
		holder.tvTasklist.setText(tlw.getTaskList().title);
		// A list with 3 of 10 tasks done shows 3/10.
		holder.badge.setText(cCount + "/" + tCount);

		return convertView;
	}
	
	/**
	 * Caches a row's title and badge views on its tag.
	 */
	public static class TLViewHolder {
		public TextView tvTasklist;
		public TextView badge;
				
	}
}
