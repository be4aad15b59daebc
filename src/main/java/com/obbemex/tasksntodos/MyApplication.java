/*
 * Application entry point that opens the shared database helper once at startup and configures the
 * Play store upgrade prompt for the non-pro build.
 */
package com.obbemex.tasksntodos;

import android.database.sqlite.SQLiteDatabase;

import com.obbemex.houseads.AdsApplication;
import com.obbemex.library.store.IStore;
import com.obbemex.library.store.StoreBuild;

public class MyApplication extends AdsApplication {

	private static OpenHelper openHelper;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		openHelper = new OpenHelper(this);
		
		new StoreBuild.Builder()
				.setStore(IStore.STORE.PLAY)
				.setPackageNamePro("com.obbemex.tasksntodos10")
				.setUpgradeTitle(getString(R.string.ads_upgrade))
				.setUpgradeMessage(getString(R.string.ads_upgrade_message))
				.setUpgradePositiveButton(getString(R.string.ads_upgrade_now))
				.setIconRes(R.drawable.icon)	
				.setIsPro(false)
				.build()
				.buildStore(this);
	}									

	/**
	 * Works only after onCreate has set openHelper; calling it earlier dereferences a null field.
	 */
	public static SQLiteDatabase getDB() { return openHelper.getWritableDatabase(); }
}
