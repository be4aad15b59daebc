/*
 * Builds the app's main settings screen from an XML preference resource and wires a click listener
 * to each entry. onCreate looks up the preferences by key, disables four of them in the trial
 * build, and fills in titles and summaries from the package version, the stored default list, the
 * last sync time and the current clock. Most listeners open dialogs or child activities; the
 * account flow runs from promptAccountDialog to promptConfirmation, which saves the chosen account
 * in the "MyPrefs" store and then hands control to CloudTask.gl and CloudTask.dh. Child screens
 * started with request code 3 can mark the screen dirty, and this decides the result returned in
 * onStop.
 */
package com.obbemex.tasksntodos.Activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Adapter.TaskListArrayAdapter;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.ContextManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DefaultPreferences extends PreferenceActivity
{
	/**
	 * These keys must match the keys declared in R.xml.default_preferences, because findPreference
	 * returns null for an unknown key and the calls made on the result in onCreate would then
	 * throw.
	 */
	private final String PREF_ABOUT = "pAbout";
	private final String PREF_FAQ = "mFaq";
	private final String PREF_DB = "mDatabase";
	private final String PREF_LOOK_AHEAD = "mLookAhead";
	private final String PREF_CHANGE_LOGS = "mChangeLogs";
	private final String PREF_LAST_SYNC = "mLastSync";
	private final String PREF_ACCOUNT = "mAccount";
	private final String PREF_REMINDER = "mReminder";
	private final String PREF_FIX_ORDER = "mFixOrder";
	private final String PREF_FONT_SIZE = "mTextSize";
	private final String PREF_SYNC = "mSync";
	private final String PREF_SELECTED_LIST = "mSelectedList";
	/**
	 * Set only in onActivityResult when a child screen started with request code 3 returns
	 * RESULT_OK, and read in onStop to decide whether this screen reports RESULT_OK.
	 */
	private boolean isDirty = false;
	
	/**
	 * Written by promptAccount2 after it builds its dialog, so that the list's item handler can
	 * reach that dialog and dismiss it.
	 */
	private AlertDialog alert = null;
	
	
	/**
	 * The preferences have to be inflated before any findPreference call, and every listener is
	 * attached after that point, so the order of these steps matters.
	 */
	@Override protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.default_preferences);
		

		Preference pAbout = findPreference(PREF_ABOUT);
		Preference pDatabase = findPreference(PREF_DB);
		Preference pLookAhead = findPreference(PREF_LOOK_AHEAD);
		Preference pChangeLogs = findPreference(PREF_CHANGE_LOGS);
		Preference pAccount = findPreference(PREF_ACCOUNT);
		Preference pSync = findPreference(PREF_SYNC);
		Preference pSelectedList = findPreference(PREF_SELECTED_LIST);
		Preference pReminder = findPreference(PREF_REMINDER);
		Preference pLastSync = findPreference(PREF_LAST_SYNC);
		Preference pFaq = findPreference(PREF_FAQ);
		Preference pFixOrder = findPreference(PREF_FIX_ORDER);
		Preference pFontSize = findPreference(PREF_FONT_SIZE);
		CheckBoxPreference p24Hour = (CheckBoxPreference) findPreference("m24hour");
		
		// If the package lookup fails, the defaults remain and the version text becomes "0(null)";
		// on success, versionCode 12 with versionName "1.4" gives "12(1.4)".
		int versionCode = 0;
		String versionName = null;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		String app_version = versionCode + "(" + versionName + ")";
		
		// In the trial build, look-ahead, database, reminder and font size are greyed out with an
		// explanatory summary, and the version text gets the lite label in front, for example
		// "Lite 12(1.4)".
		if (Options.VERSION_TYPE == Options.VERSION_TRIAL)
		{
			pLookAhead.setEnabled(false);
			pDatabase.setEnabled(false);
			pReminder.setEnabled(false);
			pFontSize.setEnabled(false);
			pLookAhead.setSummary(R.string.setting_disabled_message);
			pDatabase.setSummary(R.string.setting_disabled_message);
			pReminder.setSummary(R.string.setting_disabled_message);
			pFontSize.setSummary(R.string.setting_disabled_message);
			app_version = ContextManager.getString(R.string.version_lite) + " " + app_version;
		}
		else
		{
			app_version = ContextManager.getString(R.string.version_full) + " " + app_version;
		}

		// -2 = all lists, -1 = summary
		int lid = ContextManager.getPrefInt(PREF_SELECTED_LIST, -2);
		// Shows the saved default list as this preference's summary; if the stored id matches no
		// list, the summary from the XML stays as it is.
		setDefaultList(pSelectedList, lid);
		
		pAbout.setTitle(ContextManager.getString(R.string.version) + " : " + app_version);
		pAbout.setOnPreferenceClickListener(mOnAboutClickListener);
		pDatabase.setOnPreferenceClickListener(mOnDBPreferenceClick);
		pLookAhead.setOnPreferenceClickListener(mOnLookAheadClickListener);
		pChangeLogs.setOnPreferenceClickListener(mOnChangeLogsClickListener);
		pAccount.setOnPreferenceClickListener(mOnAccountClickListener);
		pSelectedList.setOnPreferenceClickListener(mOnSelectedListClickListener);
		pReminder.setOnPreferenceClickListener(mOnReminderPreferenceClickListener);
		pFaq.setOnPreferenceClickListener(onFaqClickListener);
		// The listener only warns when no account has been saved yet. It returns false, so the
		// preference's own click handling still runs afterwards.
		pSync.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference) //No accounts
			{
				// The account name is stored in the private "MyPrefs" file under "accountName",
				// the same key that promptConfirmation writes when the account changes.
				String accountName = getOuterClass().getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("accountName", null);
				if(accountName==null)
				{
					Toast.makeText(getOuterClass(), ContextManager.getString(R.string.no_account_error), Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		
		// The value is treated as epoch milliseconds, and null means no sync has been recorded,
		// which the title shows as "none".
		Long lastSync = CloudTask.dh.getLastSync();
		if(lastSync==null)
		{
			pLastSync.setTitle(ContextManager.getString(R.string.prefs_last_sync,ContextManager.getString(R.string.none)));
		}
		else
		{
			Date dt = new Date(lastSync.longValue());
			// For example, a sync at 14:05:09 on 3 March 2021 is shown as "03 Mar 2021 14:05:09",
			// with the month abbreviation taken from the default locale.
			SimpleDateFormat sdf =new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			pLastSync.setTitle(ContextManager.getString(R.string.prefs_last_sync, sdf.format(dt)));
		}
		
		
		// Tapping the last-sync entry asks for confirmation before it clears the stored timestamp.
		// Answering "yes" removes the value in CloudTask.dh and resets the title to "none"
		// straight away, without reopening the screen.
		pLastSync.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				Builder ad = new Builder(getOuterClass());
				ad.setTitle(R.string.reset_last_sync);
				ad.setMessage(R.string.reset_last_sync_query);
				ad.setPositiveButton(R.string.yes, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						CloudTask.dh.deleteLastSync();
						preference.setTitle(ContextManager.getString(R.string.prefs_last_sync, ContextManager.getString(R.string.none)));
						Toast.makeText(getApplicationContext(), ContextManager.getString(R.string.reset_last_sync_complete), Toast.LENGTH_LONG).show();
					}
				});
				
				ad.setNegativeButton(R.string.no, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();						
					}
				});
				ad.show();
				
				return false;
			}
		});
		
		pFixOrder.setOnPreferenceClickListener(onFixClickListener);
		p24Hour.setOnPreferenceClickListener(on24HourFormatClickedListener);
		setFormat(p24Hour);
		
		
	}
	/**
	 * Preference.performClick toggles a CheckBoxPreference before it calls this listener, so
	 * isChecked already holds the new choice when the summary is refreshed.
	 */
	private OnPreferenceClickListener on24HourFormatClickedListener = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			CheckBoxPreference p = (CheckBoxPreference)preference;
			setFormat(p);
			return false;
		}
		
	};
	/**
	 * The summary shows the current time in the chosen style as a preview. At 14:05, a checked box
	 * gives "14:05" and an unchecked box gives "02:05 PM" in an English locale.
	 */
	private void setFormat(CheckBoxPreference p)
	{
		Calendar c = Calendar.getInstance();
		if(p.isChecked())
		{
			p.setSummary(new SimpleDateFormat("HH:mm").format(c.getTime()));
		}
		else
		{
			p.setSummary(new SimpleDateFormat("hh:mm aaa").format(c.getTime()));
		}
	}
	/**
	 * Clears the last-sync timestamp and resets the update history in CloudTask.dh, then asks the
	 * task fragment to start the full-sync service action with the flag set to true.
	 */
	private OnPreferenceClickListener onFixClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			ProgressDialog pd = new ProgressDialog(getOuterClass());
			pd.setTitle(R.string.msg_update_order);
			pd.show();

			CloudTask.dh.deleteLastSync();
			CloudTask.dh.resetUpdateToHistory();
			ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.FULLSYNC", true);
			pd.cancel();

			return false;
		}
	};
	
	/**
	 * Opens the help page through an ACTION_VIEW intent, so any installed app that handles web
	 * URIs can display it.
	 */
	private OnPreferenceClickListener onFaqClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			String url= "http://www.app-help.example/faq";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			return false;
		}
	};
	
	/**
	 * The id -2 maps to the all-lists label and -1 to the summary label; any other id is looked up
	 * in CloudTask.dh. The summary is only replaced when a label was found, so an unknown id
	 * leaves defaultList empty and the preference unchanged.
	 */
	private void setDefaultList(Preference pSelectedList,int lid)
	{
		String defaultList = "";
		if(lid==-2)
		{
			defaultList=ContextManager.getString(R.string.all_list);
			defaultList=ContextManager.getString(R.string.default_list_is,defaultList);
		}
		else if(lid==-1)
		{
			defaultList=ContextManager.getString(R.string.summary);
			defaultList=ContextManager.getString(R.string.default_list_is,defaultList);
		}
		else
		{
			CTaskList ctl = CloudTask.dh.getTaskListById(lid);
			if(ctl != null)
			{
				defaultList = ContextManager.getString(R.string.default_list_is, ctl.getTaskList().title);
			}
		}
		
		if(defaultList.length() > 0)
		{
			pSelectedList.setSummary(defaultList);
		}
	}
	
	/**
	 * Shows a picker built from the stored lists plus two pseudo-entries. The adapter and the
	 * click handler share all_list, so the clicked position indexes straight into it. The chosen
	 * id is written as an int under this preference's key, the same key onCreate reads.
	 */
	private OnPreferenceClickListener mOnSelectedListClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(final Preference preference)
		{
			Builder ad = new Builder(getOuterClass());
			ad.setTitle(R.string.dialog_title_choose_list);
			
			// The list returned here must accept add, because the two pseudo-entries are inserted
			// at its front.
			final List<CTaskList> all_list = CloudTask.dh.getAllList();
			
			CTaskList fakeAllList = new CTaskList();
			fakeAllList.setTask(new TaskList());
			fakeAllList.getTaskList().title=ContextManager.getString(R.string.all_list);
			fakeAllList.id=-2;
			// Each entry is inserted at index 0, so the final order is summary (-1), then all
			// lists (-2), then the real lists; tapping position 1 therefore stores -2.
			all_list.add(0,fakeAllList);
			
			CTaskList fakeSummary = new CTaskList();
			fakeSummary.setTask(new TaskList());
			fakeSummary.getTaskList().title=ContextManager.getString(R.string.summary);
			fakeSummary.id=-1;
			all_list.add(0,fakeSummary);
			
			
			TaskListArrayAdapter tla = new TaskListArrayAdapter(getOuterClass(),android.R.layout.simple_list_item_1,all_list); 
			ad.setAdapter(tla, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					int lid = all_list.get(which).id;
					
					preference.getEditor().putInt(preference.getKey(), lid).commit();
					preference.setSummary(ContextManager.getString(R.string.default_list_is, all_list.get(which).getTaskList().title));
					dialog.dismiss();
				}
			});
			
			ad.show();
			
			
			return false;
		}
	};
	/**
	 * Opens the custom account dialog, which dismisses itself once an account different from the
	 * saved one is picked.
	 */
	private OnPreferenceClickListener mOnAccountClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			new  promptAccountDialog(getOuterClass()).show();
		
			return false;
		}
	};
	
	/**
	 * The reminder and database screens both use request code 3, and onActivityResult turns a
	 * RESULT_OK from either of them into isDirty.
	 */
	private OnPreferenceClickListener mOnReminderPreferenceClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent i = new Intent(getOuterClass(), ReminderPreferences.class);
			startActivityForResult(i, 3);
			return false;
		}
	};
	
	private OnPreferenceClickListener mOnChangeLogsClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			
			promptWhatsNew();
			
			return false;
		}
	};
	
	
	
	/**
	 * Asks for the look-ahead count in a numeric field limited to 0..60. The value is kept as a
	 * String under the preference key, and "7" is shown when nothing has been stored yet.
	 */
	private OnPreferenceClickListener mOnLookAheadClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(final Preference preference)
		{
			FrameLayout fl = new FrameLayout(getApplicationContext());
			final EditText input = new EditText(getApplicationContext());
			
			input.setGravity(Gravity.CENTER);
			
			// The filter checks each edit as it is typed, so the field can never hold a number
			// outside 0..60. An empty field can still be confirmed, and it is then saved as "".
			input.setFilters(new InputFilter[] { new InputFilterMinMax("0", "60") });
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			String defaultVal = preference.getSharedPreferences().getString(preference.getKey(), "7");
			input.setText(defaultVal);
			
			fl.addView(input, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			AlertDialog builder = 	new AlertDialog.Builder(getOuterClass()).setView(fl)
			.setTitle(R.string.prefs_look_ahead_title)
			.setPositiveButton(R.string.set,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										preference.getEditor().putString(preference.getKey(), input.getText().toString()).commit();
									}
								})
			.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}).create();
			
			builder.show();
			
			
				
			return false;
		}	
	};
	
	
	/**
	 * An InputFilter that accepts an edit only when the resulting text parses to an int inside the
	 * inclusive range given by the two bounds, which can be passed in either order.
	 */
	public static class InputFilterMinMax implements InputFilter
	{
		private int min, max;

		public InputFilterMinMax(int min, int max)
		{
			this.min = min;
			this.max = max;
		}

		/**
		 * Bounds given as strings go through Integer.parseInt, so a non-numeric bound throws
		 * NumberFormatException from this constructor.
		 */
		public InputFilterMinMax(String min, String max)
		{
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			try
			{
				// The candidate value is the existing text with the typed text put in place of
				// dstart..dend. For example, "5" plus "9" gives 59, which is accepted for 0..60,
				// while "6" plus "1" gives 61 and the keystroke is dropped. Returning null keeps the
				// input as typed, and returning "" discards it.
				int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
				if (isInRange(min, max, input))
					return null;
			}
			catch (NumberFormatException nfe)
			{}
			return "";
		}

		/**
		 * Both ends are inclusive, and the bounds are swapped when needed: with a=60 and b=0, b >
		 * a is false, so c is checked against 0..60 either way.
		 */
		private boolean isInRange(int a, int b, int c)
		{
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	/**
	 * Opens InfoTabActivity without a request code, so nothing comes back through
	 * onActivityResult.
	 */
	private OnPreferenceClickListener mOnAboutClickListener = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent i = new Intent(getOuterClass(),InfoTabActivity.class);
			startActivity(i);
			return false;
		}
	};
	
	private OnPreferenceClickListener mOnDBPreferenceClick = new OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent i = new Intent(getOuterClass(), DataPreferences.class);
			startActivityForResult(i, 3);
			return false;
		}
	};
	
	/**
	 * Builds the account picker from the inflated switch-account layout, which has a keep-data
	 * checkbox and a list of device Google account names. Tapping the saved account again
	 * (ignoring case) only shows a toast. Any other choice, or any choice when none is saved, goes
	 * on to promptConfirmation.
	 */
	private void promptAccount2()
	{
		
			AlertDialog.Builder builder = new AlertDialog.Builder(getOuterClass());
			
			builder.setTitle(R.string.select_google_account);
			final SharedPreferences settings = getOuterClass().getSharedPreferences("MyPrefs", MODE_PRIVATE);
			final String accountName = settings.getString("accountName", null);
			GoogleAccountManager accountManager = new GoogleAccountManager(this);
			final Account[] accounts = accountManager.getAccounts();
			final int size = accounts.length;
			String[] names = new String[size];
			for (int i = 0; i < size; i++)
			{
				names[i] = accounts[i].name;
			}
			
			View v = getOuterClass().getLayoutInflater().inflate(R.layout.dialog_switch_account, null);
			final CheckBox chkKeep = (CheckBox) v.findViewById(R.id.chkKeepAll);
			ListView list = (ListView) v.findViewById(R.id.lvAcc);
			list.setAdapter(new ArrayAdapter(builder.getContext(), android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new OnItemClickListener()
			{
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
				{
					boolean isKeep = chkKeep.isChecked();
					
					String name = (String) adapterView.getAdapter().getItem(pos);
					SharedPreferences.Editor edit = settings.edit();
					
					if(accountName!=null)
					{
						if(accountName.equalsIgnoreCase(name))
						{
							Toast.makeText(getOuterClass(), ContextManager.getString(R.string.account_change_same), Toast.LENGTH_LONG).show();
						}
						else
						{
							promptConfirmation(edit,name,isKeep);
							alert.dismiss();	
						}
						
					}
					else
					{
						promptConfirmation(edit,name,isKeep);
						alert.dismiss();	
					}
				}
			});
			
			
			builder.setView(v);
			alert = builder.create();
			builder.show();
		
	}
	/**
	 * A plainer account picker built from dialog items. It has no keep-data checkbox, so
	 * promptConfirmation always receives false here and the local data is deleted on a switch.
	 */
	private void promptAccount()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getOuterClass());
		builder.setTitle(R.string.select_google_account);
		final SharedPreferences settings = getOuterClass().getSharedPreferences("MyPrefs", MODE_PRIVATE);
		final String accountName = settings.getString("accountName", null);
		GoogleAccountManager accountManager = new GoogleAccountManager(this);
		final Account[] accounts = accountManager.getAccounts();
		final int size = accounts.length;
		String[] names = new String[size];
		for (int i = 0; i < size; i++)
		{
			names[i] = accounts[i].name;
		}
		builder.setItems(names, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences.Editor edit = settings.edit();
				
				if(accountName!=null)
				{
					if(accountName.equalsIgnoreCase(accounts[which].name))
					{
						Toast.makeText(getOuterClass(), ContextManager.getString(R.string.account_change_same), Toast.LENGTH_LONG).show();
					}
					else
					{
						promptConfirmation(edit,accounts[which].name,false);	
					}
					
				}
				else
				{
					promptConfirmation(edit,accounts[which].name,false);	
				}
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Asks for a final confirmation. The editor passed in comes from the "MyPrefs" store, and it
	 * is committed only when the user confirms; cancelling leaves the stored account untouched.
	 */
	private void promptConfirmation(final SharedPreferences.Editor edit,final String account,final boolean isKeep)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getOuterClass());
		builder.setMessage(R.string.account_change_confirmation);
		builder.setTitle(R.string.select_google_account);
		builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				edit.putString("accountName", account);
				edit.commit();
				
				// The full-sync request is handed to CloudTask.gl before gotAccount(true) is
				// called in either branch below.
				CloudTask.gl.setRunnable(new Runnable()
				{
					
					@Override
					public void run()
					{
						ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.FULLSYNC", true);
					}
				});

				// sync disabled (2): switch to manual sync (1) before changing account
				if (ContextManager.getPrefString(PREF_SYNC, "").equalsIgnoreCase(String.valueOf(2)))
				{
					// This dialog cannot be cancelled, so when sync was set to "2" the account
					// switch only goes on after the user acknowledges that sync has been switched
					// to "1".
					new AlertDialog.Builder(getOuterClass()).setPositiveButton(R.string.confirm, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ContextManager.putString(PREF_SYNC, String.valueOf(1));
							
							// The keep-data checkbox chooses between CloudTask.dh.removeReference
							// and CloudTask.dh.deleteAll. Both branches call gotAccount(true)
							// first.
							if (isKeep)
							{
								CloudTask.gl.gotAccount(true);
								CloudTask.dh.removeReference();
							}
							else
							{
								CloudTask.gl.gotAccount(true);
								CloudTask.dh.deleteAll();
							}
							Toast.makeText(getOuterClass(), ContextManager.getString(R.string.synchronize_full_change_account), Toast.LENGTH_LONG).show();
							
						}
					}).setMessage(R.string.sync_enabled_on_switch_account).setCancelable(false).create().show();
				}
				else
				{
					// This repeats the keep-or-delete step above for the case where the sync
					// setting needs no change, so the two branches must be edited together.
					if (isKeep)
					{
						CloudTask.gl.gotAccount(true);
						CloudTask.dh.removeReference();
					}
					else
					{
						CloudTask.gl.gotAccount(true);
						CloudTask.dh.deleteAll();
					}
					Toast.makeText(getOuterClass(), ContextManager.getString(R.string.synchronize_full_change_account), Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Inside the anonymous listeners and the inner dialog class, `this` refers to those objects,
	 * so this accessor supplies the activity for use as a Context or for getSharedPreferences.
	 */
	private DefaultPreferences getOuterClass()
	{
		return DefaultPreferences.this;
	}
	
	/**
	 * Only request code 3 is handled; any other code or a non-OK result leaves isDirty unchanged.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
			case 3:
			{
				if(resultCode == Activity.RESULT_OK)
				{
					isDirty = true;
				}
				break;
			}
			default:
				break;
		}   
	}
	
	/**
	 * The result is set before super.onStop. It becomes RESULT_OK only when a child screen
	 * reported a change.
	 */
	@Override
	 protected void onStop()
	{
		if(isDirty)
		{
			setResult(Activity.RESULT_OK);	
		}
		super.onStop();
	}
	
	/**
	 * Going back always reports RESULT_OK, whether or not isDirty is set.
	 */
	@Override
    public void onBackPressed() {
		setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

	/**
	 * A one-button dialog showing the change-log text; the button only dismisses it.
	 */
	private void promptWhatsNew()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(getOuterClass());
		ad.setMessage(R.string.whats_new_message);
		ad.setTitle(R.string.whats_new_title);
		ad.setPositiveButton(R.string.whats_new_ok, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();				
			}
		});
		
		ad.show();
		
	}	
	/**
	 * An AlertDialog subclass whose constructor reads the saved account, lists the device's Google
	 * accounts and installs the switch-account layout. Because it is an inner class, it can call
	 * promptConfirmation and dismiss itself once a different account is picked.
	 */
	private class promptAccountDialog extends AlertDialog
	{
		protected promptAccountDialog(final Context context)
		{
			super(context);
			setTitle(R.string.select_google_account);
			final SharedPreferences settings = getOuterClass().getSharedPreferences("MyPrefs", MODE_PRIVATE);
			// The saved name is read once, when the dialog is built, so it reflects the stored
			// account at the moment the dialog opened.
			final String accountName = settings.getString("accountName", null);
			GoogleAccountManager accountManager = new GoogleAccountManager(context);
			final Account[] accounts = accountManager.getAccounts();
			final int size = accounts.length;
			String[] names = new String[size];
			for (int i = 0; i < size; i++)
			{
				names[i] = accounts[i].name;
			}
			
			View v = getOuterClass().getLayoutInflater().inflate(R.layout.dialog_switch_account, null);
			final CheckBox chkKeep = (CheckBox) v.findViewById(R.id.chkKeepAll);
			ListView list = (ListView) v.findViewById(R.id.lvAcc);
			list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new OnItemClickListener()
			{
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
				{
					// The checkbox is read at tap time, so ticking it after the dialog opens still
					// decides whether local data is kept.
					boolean isKeep = chkKeep.isChecked();
					
					// The clicked row's text is the account name, because the adapter was filled
					// with names in the order returned by getAccounts.
					String name = (String) adapterView.getAdapter().getItem(pos);
					SharedPreferences.Editor edit = settings.edit();
					
					if(accountName!=null)
					{
						if(accountName.equalsIgnoreCase(name))
						{
							Toast.makeText(getOuterClass(), ContextManager.getString(R.string.account_change_same), Toast.LENGTH_LONG).show();
						}
						else
						{
							promptConfirmation(edit,name,isKeep);
							dismiss();	
						}
						
					}
					else
					{
						promptConfirmation(edit,name,isKeep);
						dismiss();	
					}
				}
			});
			
			
			setView(v);
		}
	}
}
