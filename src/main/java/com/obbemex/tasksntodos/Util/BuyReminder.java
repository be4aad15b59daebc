package com.obbemex.tasksntodos.Util;

import android.app.Activity;

import com.obbemex.library.store.StoreBuild;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;

/**
 * Reminds the lite build's user to buy the pro version, counted like AppRater in its own prefs.
 */
public class BuyReminder {
	private static final String PREFS_NAME = "buyreminder";
	private static final int DAYS_UNTIL_PROMPT = 7;
	private static final int LAUNCHES_UNTIL_PROMPT = 15;

	public static void app_launched(Activity act) {
		if (!AppRater.isDue(act, PREFS_NAME, DAYS_UNTIL_PROMPT, LAUNCHES_UNTIL_PROMPT))
			return;
		AppRater.showPrompt(act, PREFS_NAME, act.getString(R.string.upgrade),
				act.getString(R.string.upgrade_message, Options.LIST_LIMITATION), act.getString(R.string.upgrade_now),
				new Runnable() {
					@Override
					public void run() {
						StoreBuild.getSingleInstance().openProPage();
					}
				});
	}
}
