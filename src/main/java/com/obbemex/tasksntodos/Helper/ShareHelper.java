package com.obbemex.tasksntodos.Helper;

import android.app.Activity;
import android.content.Intent;

import com.obbemex.tasksntodos.R;

public class ShareHelper {

	/**
	 * Sends text as text/plain through the app chooser titled "send to".
	 */
	public static void shareText(Activity act, String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		act.startActivity(Intent.createChooser(sendIntent, act.getResources().getText(R.string.send_to)));
	}
}
