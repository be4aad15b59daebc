package com.obbemex.library.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Google Play; the other stores differ only in their page address and in how they open it.
 */
public class StorePlay implements IStore {
	protected Context mContext;
	protected StoreBuild mBuild;

	public StorePlay(Context context, StoreBuild build) {
		mContext = context;
		mBuild = build;
	}

	protected String getPageUrl(String packageName) {
		return "market://details?id=" + packageName;
	}

	protected void openPage(String packageName) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getPageUrl(packageName)));
		// The context may be the application, which can start activities only in a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	/**
	 * The build's package name, else the running app's. StoreBuild's getters throw for a value
	 * never set.
	 */
	private String getOwnPackage() {
		try {
			return mBuild.getPackageName();
		} catch (NullPointerException e) {
			return mContext.getPackageName();
		}
	}

	@Override
	public void openAppPage() {
		openPage(getOwnPackage());
	}

	@Override
	public void openProPage() {
		String packageName;
		try {
			packageName = mBuild.getPackageNamePro();
		} catch (NullPointerException e) {
			packageName = getOwnPackage();
		}
		openPage(packageName);
	}

	@Override
	public void showUpgradeDialog(Activity act) {
		new AlertDialog.Builder(act)
				.setIcon(mBuild.getIconRes())
				.setTitle(mBuild.getUpgradeTitle())
				.setMessage(mBuild.getUpgradeMessage())
				.setPositiveButton(mBuild.getUpgradePositiveButton(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OnStoreDialogClickListener l = mBuild.getStoreListener();
						if (l != null)
							l.onStoreDialogClick(dialog, which);
						else
							openProPage();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
