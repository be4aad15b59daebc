package com.obbemex.tasksntodos.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obbemex.library.store.StoreBuild;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;

/**
 * The buy-pro prompt of the lite build; "upgrade now" opens the pro package's store page.
 */
public class UpgradeHelper {

	/**
	 * The general prompt, telling the lite build's list limit.
	 */
	public static void showUpgradeScreen(Activity act) {
		show(act, act.getString(R.string.upgrade), act.getString(R.string.upgrade_message, Options.LIST_LIMITATION));
	}

	/**
	 * The prompt for a feature of the full version only; msgRes tells about it.
	 */
	public static void showUpgradeScreen(Activity act, int msgRes) {
		show(act, act.getString(R.string.err_msg_pro_only), act.getString(msgRes));
	}

	private static void show(Activity act, String title, String message) {
		new AlertDialog.Builder(act)
				.setIcon(R.drawable.ic_upgrade)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StoreBuild.getSingleInstance().openProPage();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
