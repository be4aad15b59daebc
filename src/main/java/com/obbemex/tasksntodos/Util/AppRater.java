/*
 * Counts launches and elapsed time in a private SharedPreferences file and, once both thresholds
 * are met, shows a three-button dialog. BuyReminder reuses isDue and showPrompt with its own file
 * name, so the two prompts keep separate counts. isDue both counts and decides, so it must be
 * called exactly once per launch. The dialog's buttons write to the same file that isDue reads,
 * which is how they stop or restart the prompts.
 */
package com.obbemex.tasksntodos.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obbemex.library.store.StoreBuild;
import com.obbemex.tasksntodos.R;

/**
 * Asks for a rating once the app has been started LAUNCHES_UNTIL_PROMPT times over at least
 * DAYS_UNTIL_PROMPT days. "No" and "rate" end the prompts; "later" starts the count again.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Activity act) {
		if (!isDue(act, PREFS_NAME, DAYS_UNTIL_PROMPT, LAUNCHES_UNTIL_PROMPT))
			return;
		String appName = act.getString(R.string.app_name);
		showPrompt(act, PREFS_NAME, act.getString(R.string.app_rater_rate, appName),
				act.getString(R.string.app_rater_if_enjoy, appName), act.getString(R.string.app_rater_rate, appName),
				new Runnable() {
					@Override
					public void run() {
						StoreBuild.getSingleInstance().openAppPage();
					}
				});
	}

	/**
	 * Counts this launch in the prefs named prefsName; true when the prompt is due.
	 */
	static boolean isDue(Context ctx, String prefsName, int days, int launches) {
		SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return false;

		long now = System.currentTimeMillis();
		long count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
		// No start time yet, on the first run or after "later": this launch begins the waiting
		// period.
		if (firstLaunch == 0)
			firstLaunch = now;
		// Saved before the check, so every launch counts even when nothing is shown.
		prefs.edit().putLong(LAUNCH_COUNT, count).putLong(DATE_FIRST_LAUNCH, firstLaunch).commit();

		// With 3 days and 7 launches, the 7th launch on day 2 gives false and the next launch
		// after day 3 gives true. The count keeps growing, so every later launch is due until a
		// button stops or restarts it.
		return count >= launches && now >= firstLaunch + days * DateUtils.DAY_IN_MILLIS;
	}

	/**
	 * The app_rater dialog; the rate button says rateText and runs onRate.
	 */
	static void showPrompt(Activity act, String prefsName, String title, String message, String rateText,
			final Runnable onRate) {
		final SharedPreferences prefs = act.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.app_rater);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);
		((TextView) dialog.findViewById(R.id.tvMessage)).setText(message);

		Button btnRate = (Button) dialog.findViewById(R.id.btnRate);
		btnRate.setText(rateText);
		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				onRate.run();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.btnRemind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing both keys restarts isDue from count 1 with a new start time, so the
				// full launches and days must pass again.
				prefs.edit().remove(LAUNCH_COUNT).remove(DATE_FIRST_LAUNCH).commit();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
