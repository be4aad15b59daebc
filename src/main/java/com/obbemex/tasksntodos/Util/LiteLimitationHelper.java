/*
 * Shows a dialog that cannot be cancelled, with the upgrade text filled with
 * Options.LIST_LIMITATION and the app name as title; only OK closes it.
 */
package com.obbemex.tasksntodos.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;

public class LiteLimitationHelper {

	public static void showLimitationScreen(final Activity act, final Runnable r) {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		String body = act.getString(R.string.upgrade_message, Options.LIST_LIMITATION);
		String appName = act.getString(R.string.app_name);
		ad.setMessage(body);
		ad.setTitle(appName);
		ad.setCancelable(false);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The click arrives on the UI thread, so runOnUiThread runs r at once, before the
				// dialog is dismissed.
				act.runOnUiThread(r);
				dialog.dismiss();
			}
		});
		
		ad.show(); 
	}
}
