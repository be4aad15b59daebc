/*
 * Presents several titled groups of rows as one flat list, putting a header row before each
 * group's items. Sections live in an insertion-ordered map keyed by title, and their titles sit in
 * a parallel header adapter, so the n-th map entry matches the n-th header. Every position lookup
 * walks the sections in order, subtracting one header plus that section's item count until the
 * position falls inside one. Header rows get view type 0 and are never enabled; item view types
 * are shifted past the header type and the types of earlier sections.
 */
package com.obbemex.tasksntodos.Adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.Criterion;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter {
	private static final String TAG = "OGT.SectionedListAdapter";

	public final static int SECTIONED_HEADER_ITEM_VIEW_TYPE = 0;

	private CustomArrayAdapter<String> mHeaders;
	/**
	 * Insertion order matters: getView uses a section's place in this map as the index of its
	 * header in mHeaders.
	 */
	private Map<String, BaseAdapter> mSections;

	private Typeface ROBOTO_BOLD_TYPE_FACE = ContextManager.getRobotoBoldFont();

	public SectionedListAdapter(Context ctx) {
		mHeaders = new CustomArrayAdapter<String>(ctx, R.layout.section_header);
		mSections = new LinkedHashMap<String, BaseAdapter>();
	}

	public void removeAll() {
		mHeaders.clear();
		mSections.clear();
	}

	public Map<String, BaseAdapter> getSections() {
		return mSections;
	}
	
	/**
	 * Titles should be unique: a repeated title replaces the adapter at its old map position but
	 * still appends a second header, so header indices would drift from section order.
	 */
	public void addSection(String title, BaseAdapter adapter, Integer color_id) {
		if(color_id != null){
		    mHeaders.add(title, color_id);
		}else{
			mHeaders.add(title);
		}
		
		mSections.put(title, adapter);
	}
	
	public Object getSection(String title){
		if(mSections.containsKey(title)){
			return mSections.get(title);
		}else{
			return null;
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		for (Adapter a : mSections.values()) {
			a.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		for (Adapter a : mSections.values()) {
			a.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter a : mSections.values()) {
			total += (a.getCount() + 1);
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		int pos = position;
		for (String section : mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			if (pos == 0)
				return section;
			pos -= 1;
			if (pos < adapter.getCount())
				return adapter.getItem(pos);

			// Otherwise jump into the next section
			pos -= adapter.getCount();
		}
		return null;
	}

	/**
	 * Find item in the sectionedlistview by id
	 * 
	 * @param id
	 * @return -1 if no item found
	 */
	public int findItem(long id) {
		int item_index = 0;
		for (String section : mSections.keySet()) {
			BaseAdapter adapter = mSections.get(section);
			int size = adapter.getCount();
			for (int i = 0; i < size; i++) {
				CTask task = (CTask) adapter.getItem(i);
				if (task.id == id) {
					return i + item_index;
				}
			}
			item_index += size;
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		int pos = position;
		for (String section : mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			// A header has no id of its own, so its list position is used instead.
			if (pos == 0)
				return position;
			pos -= 1;

			if (pos < adapter.getCount())
				return adapter.getItemId(pos);

			// Otherwise jump into the next section
			pos -= adapter.getCount();
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Here size includes the header, so pos - 1 is the index inside the section; section_index
		// picks the matching header in mHeaders.
		int pos = position;
		int section_index = 0;
		for (String section : mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			if (pos == 0)
				return mHeaders.getView(section_index, convertView, parent);
			if (pos < size)
				return adapter.getView(pos - 1, convertView, parent);

			// Otherwise jump into the next section
			pos -= size;
			section_index++;
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter a : mSections.values()) {
			total += a.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Starts at 1 because 0 is the header type; after each skipped section the offset grows by
		// that section's type count, so with sections of 2 and 3 types the second section's types
		// are 3 to 5.
		int type = 1;
		int pos = position;
		for (String section : mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			if (pos == 0)
				return SECTIONED_HEADER_ITEM_VIEW_TYPE;
			if (pos < size) {
				return type + adapter.getItemViewType(pos - 1);
			}
			// Otherwise jump into next section
			pos -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled, other items use the adapter
		if (getItemViewType(position) != SECTIONED_HEADER_ITEM_VIEW_TYPE) {
			int pos = position;
			for (String section : mSections.keySet()) {
				BaseAdapter adapter = mSections.get(section);
				pos--;
				int size = adapter.getCount();
				if (pos < size) {
					return adapter.isEnabled(pos);
				}
				pos -= size;
			}
		}
		return false;
	}

	private class CustomArrayAdapter<String> extends ArrayAdapter<String> {
		private LayoutInflater inflater;

		public CustomArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Only the title is stored; the colour id plays no part in how the header is drawn.
		 */
		public void add(String object, int color_id) {
			super.add(object);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new header view is inflated on every call, so convertView is never reused.
			View view = inflater.inflate(R.layout.section_header, null);
			TextView lstItem = (TextView) view.findViewById(R.id.listitem_name);
			lstItem.setText(super.getItem(position).toString());
			lstItem.setTypeface(ROBOTO_BOLD_TYPE_FACE);


			String title = super.getItem(position); 
			// Known section titles map to fixed backgrounds, some of which are shared, e.g.
			// tomorrow uses the today background.
			if (title.equals(Constants.header_urgent)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_urgent);
			} else if (title.equals(Constants.header_overdue)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_overdue);
			} else if (title.equals(Constants.header_today)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_today);
			} else if (title.equals(Constants.header_tomorrow)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_today);
			} else if (title.equals(Constants.header_thirty_days_later)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_later);
			} else if (title.equals(Constants.header_completed)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_completed);
			} else if (title.equals(Constants.header_no_date)
					|| title.equals(Constants.header_no_completed_date)) {
				lstItem.setBackgroundResource(R.drawable.task_item_section_header_no_duedate);
			} else if(title.equals(Constants.header_next_seven_days)){
			    lstItem.setBackgroundResource(R.drawable.task_item_section_header_next7days);	
			} else{
	            if(title.equals(Constants.header_next_thirthy_days)){
                    lstItem.setBackgroundResource(R.drawable.task_item_section_header_next30days);
                }else if(title.equals(Constants.header_priority_none)){
                    lstItem.setBackgroundResource(R.drawable.task_item_section_header_no_duedate);
                }else if(title.equals(Constants.header_priority_low)){
                    lstItem.setBackgroundResource(R.drawable.task_item_section_header_next7days);
                }else if(title.equals(Constants.header_priority_medium)){
                    lstItem.setBackgroundResource(R.drawable.task_item_section_header_overdue);
                }else if(title.equals(Constants.header_priority_high)){
                    lstItem.setBackgroundResource(R.drawable.task_item_section_header_urgent);
                }else{
	                // A title that matches no constant is coloured by the sort type in the shared
	                // Options.criteria, so the same header can look different after the sort
	                // changes.
	                if(Options.criteria.getSortType() == Criterion.SORTTYPE.BYCOMPLETE_ASC 
				           || Options.criteria.getSortType() == Criterion.SORTTYPE.BYCOMPLETE_DESC) {
				        lstItem.setBackgroundResource(R.drawable.task_item_section_header_completed);      
			        } else if(Options.criteria.getSortType() == Criterion.SORTTYPE.BYDATE_ASC
			                || Options.criteria.getSortType() == Criterion.SORTTYPE.BYDATE_DESC){
			            lstItem.setBackgroundResource(R.drawable.task_item_section_header_by_due_date);
			        } else if(Options.criteria.getSortType() == Criterion.SORTTYPE.BYTITLE_ASC
			                || Options.criteria.getSortType() == Criterion.SORTTYPE.BYTITLE_DESC){
			            lstItem.setBackgroundResource(R.drawable.task_item_section_header_by_title);                    
			        }else{
			            lstItem.setBackgroundResource(R.drawable.task_item_section_header_by_title);
			        }  
	            }
			}
			
			return view;
		}
	}
}
