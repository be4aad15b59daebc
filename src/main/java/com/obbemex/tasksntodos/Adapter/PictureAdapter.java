/*
 * Shows thumbnail images: each entry of listPath is a file name that getView joins to the
 * TNT/THUMBNAILS folder under external storage, decodes with ImageHelper and places in a freshly
 * inflated image_item row.
 */
package com.obbemex.tasksntodos.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.ImageHelper;

import java.io.File;
import java.util.List;

public class PictureAdapter extends BaseAdapter {

	List<String> listPath;
	LayoutInflater inflater;
	String root = null;
	
	
	public PictureAdapter(Context ctx,List< String> paths){
		inflater=(LayoutInflater)ctx.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		// Ends with a slash, so entries must be bare file names; a.jpg, for example, resolves
		// inside the THUMBNAILS folder.
		root = Environment.getExternalStorageDirectory() + "/TNT/THUMBNAILS/";
		
		listPath=paths;
	}
	
	
	public void changeData(List< String> paths){
		this.listPath=paths;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a row and decodes the file again.
		View view = inflater.inflate(R.layout.image_item, null);
		ImageView iv = (ImageView)view.findViewById(R.id.pic);
		String filename = listPath.get(position);
		filename = root + filename;
		File f = new File(filename);
		if(f != null){
			Bitmap bm = ImageHelper.decodeFile(f);
			BitmapDrawable d = new BitmapDrawable(bm);
			iv.setImageDrawable(d);
		}
		return view;
	}

	@Override
	public int getCount() {
		return listPath.size();
	}

	@Override
	public Object getItem(int index) {
		return listPath.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
