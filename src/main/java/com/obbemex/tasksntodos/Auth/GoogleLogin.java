package com.obbemex.tasksntodos.Auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

/**
 * Gets the Google Tasks token of the account saved in "MyPrefs"/accountName and stores it as
 * PREFS_TOKEN in the default preferences, where SyncrhonizedService reads it; then runs the
 * runnable on the UI thread. When the user must first consent, the consent screen is started
 * with request code 0, and the activity calls gotAccount(true) again on RESULT_OK.
 */
public class GoogleLogin {

	private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";

	private Activity activity;
	private Runnable runnable;

	public void setAccess(Activity activity, Runnable runnable) {
		this.activity = activity;
		this.runnable = runnable;
		if (activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("accountName", null) != null)
			gotAccount(false);
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * invalidate drops the stored token first, so a fresh one is fetched.
	 */
	public void gotAccount(boolean invalidate) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		GoogleAccountManager accountManager = new GoogleAccountManager(activity);
		Account account = accountManager.getAccountByName(
				activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("accountName", null));
		if (account == null)
			return;

		if (invalidate)
			accountManager.invalidateAuthToken(prefs.getString("PREFS_TOKEN", null));

		// The answer comes to the callback once the account manager has it, so nothing blocks.
		accountManager.manager.getAuthToken(account, AUTH_TOKEN_TYPE, null, false,
				new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bundle = future.getResult();
							if (bundle.containsKey(AccountManager.KEY_INTENT)) {
								Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
								intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivityForResult(intent, 0);
							} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
								prefs.edit().putString("PREFS_TOKEN", bundle.getString(AccountManager.KEY_AUTHTOKEN)).commit();
								activity.runOnUiThread(runnable);
							}
						} catch (Exception e) {
							// Cancelled, or the authenticator or network failed: no token.
							e.printStackTrace();
						}
					}
				}, null);
	}
}
