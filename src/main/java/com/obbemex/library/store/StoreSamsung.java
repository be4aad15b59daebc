package com.obbemex.library.store;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.widget.Toast;

import com.obbemex.tasksntodos.R;

/**
 * Samsung Apps; says so when its store app is not installed.
 */
public class StoreSamsung extends StorePlay {

	public StoreSamsung(Context context, StoreBuild build) {
		super(context, build);
	}

	@Override
	protected String getPageUrl(String packageName) {
		return "samsungapps://ProductDetail/" + packageName;
	}

	@Override
	protected void openPage(String packageName) {
		// startActivity throws ActivityNotFoundException when no app handles samsungapps links;
		// catching it here shows a toast instead of crashing.
		try {
			super.openPage(packageName);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.err_no_samsung_activity_found, Toast.LENGTH_LONG).show();
		}
	}
}
