/*
 * Opens Amazon Appstore pages, reusing all of StorePlay's fallbacks and dialog but with Amazon's
 * page address.
 */
package com.obbemex.library.store;

import android.content.Context;

/**
 * Amazon Appstore.
 */
public class StoreAmazon extends StorePlay {

	public StoreAmazon(Context context, StoreBuild build) {
		super(context, build);
	}

	@Override
	protected String getPageUrl(String packageName) {
		// StorePlay.openPage turns this into an ACTION_VIEW intent for both the app and the pro
		// page.
		return "amzn://apps/android?p=" + packageName;
	}
}
