package com.obbemex.tasksntodos.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obbemex.tasksntodos.R;

/**
 * Priority spinner adapter. The row layout is not a bare TextView, so its text goes into tvTitle;
 * rows 1 to 3 (low, medium, high) carry their priority icon, row 0 (none) carries none.
 */
public class PriorityArrayAdapter extends ArrayAdapter<String> {
	private static final int[] draw_res = new int[] { 0, R.drawable.ic_priority_lo, R.drawable.ic_priority_med,
			R.drawable.ic_priority_hi };
	private int mResource;
	private LayoutInflater inflate;

	public PriorityArrayAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		mResource = resource;
		inflate = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflate.inflate(mResource, parent, false);
		setRow((TextView) view.findViewById(R.id.tvTitle), position);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down resource set by the caller is a bare TextView, which ArrayAdapter fills.
		TextView t = (TextView) super.getDropDownView(position, convertView, parent);
		setRow(t, position);
		return t;
	}

	private void setRow(TextView t, int position) {
		t.setText(getItem(position));
		t.setCompoundDrawablesWithIntrinsicBounds(draw_res[position], 0, 0, 0);
	}
}
