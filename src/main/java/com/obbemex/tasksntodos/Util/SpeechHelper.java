package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;

import com.obbemex.tasksntodos.R;

public class SpeechHelper {

	/**
	 * True when some installed activity answers the speech recognition intent.
	 */
	public static boolean isSpeechComponentAvailable(Context ctx) {
		return !ctx.getPackageManager()
				.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/**
	 * Started through the fragment, so the spoken text comes back to the fragment's
	 * onActivityResult under requestCode.
	 */
	public static void startVoiceRecognitionActivity(Fragment fragment, int requestCode) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, fragment.getString(R.string.voice_recognition));
		fragment.startActivityForResult(intent, requestCode);
	}
}
