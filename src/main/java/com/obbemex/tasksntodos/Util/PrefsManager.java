/*
 * Wraps one SharedPreferences file opened through ContextManager's context. Reads return defValue
 * when a key is absent, and each write commits synchronously before returning.
 */
package com.obbemex.tasksntodos.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named private SharedPreferences store of the application context. "MYPREFS" and "MyPrefs"
 * are two different stores.
 */
public class PrefsManager {

	private SharedPreferences prefs;

	public PrefsManager(String name) {
		prefs = ContextManager.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * All keys go through one editor and one commit, so they disappear together.
	 */
	public void remove(String... keys) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys)
			editor.remove(key);
		editor.commit();
	}
}
