/*
 * Hosts the main task screen. onCreate builds the DAO, runs start-up setup, creates the Google
 * login helper, then places a TaskFragment and, when the layout has a list pane, a TListFragment,
 * wiring listeners so a change in one pane reloads the other. Static fields share the DAO, login
 * helper and widget-launch flag with other classes. On first run the EULA dialog leads to the
 * sync-mode choice and then the account picker, whose firstLogin runnable shows a progress dialog
 * and starts a full sync. onActivityResult handles the sync result under request code 24601, and
 * onDestroy starts backup, task sync and widget refresh services.
 */
package com.obbemex.tasksntodos.Activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.obbemex.library.utils.AdsUtil;
import com.obbemex.tasksntodos.Auth.GoogleLogin;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Fragment.AddTaskFragment;
import com.obbemex.tasksntodos.Fragment.TListFragment;
import com.obbemex.tasksntodos.Fragment.TaskFragment;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Task.RepeatScheduler;
import com.obbemex.tasksntodos.Task.TaskView;
import com.obbemex.tasksntodos.Util.AppRater;
import com.obbemex.tasksntodos.Util.BuyReminder;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.FolderUtil;
import com.obbemex.tasksntodos.Util.LiteLimitationHelper;
import com.obbemex.tasksntodos.Util.PrefsManager;
import com.obbemex.tasksntodos.Util.ScreenHelper;
import com.obbemex.tasksntodos.Util.VersionHelper;

import library.GTree;

public class CloudTask extends FragmentActivity
{
	/**
	 * Replaced on every onCreate before initialize() runs, because initialize() passes it to
	 * RepeatScheduler.scheduleRepeatV2.
	 */
	public static DAO dh=null;;
	public static Typeface ROBOTO_TYPEFACE;
	public static Typeface ROBOTO_BOLD_TYPEFACE;	
	/**
	 * Recreated in each onCreate; askAccount and request code 0 in onActivityResult call
	 * gotAccount on it.
	 */
	public static GoogleLogin gl = null;
	public static android.os.Handler handler = new android.os.Handler();
	/**
	 * Set when the launching intent's action is "AppWidgetList"; while true, mGoogleLogin starts
	 * no sync. onDestroy clears it unless the destroy comes from a configuration change.
	 */
	public static boolean isCalledFromWidget = false;
	
	/**
	 * True when the inflated layout has a listFragment container; this decides whether the list
	 * pane is created and its listeners wired.
	 */
	private boolean mDualScreen = false;
	/**
	 * Saved under the bundle key "PREFS_FIRST_SYNC" and restored in onCreate, so a recreated
	 * activity does not start a second full sync from mGoogleLogin.
	 */
	private boolean isFirstLoginDone = false;
	/**
	 * Set by onRetainCustomNonConfigurationInstance, which runs only when the activity is
	 * destroyed for a configuration change; onDestroy then skips the sync and widget refresh.
	 */
	private boolean isOrientationChanged = false;
	
	/**
	 * Tags used with findFragmentByTag to find fragments the fragment manager restored after
	 * recreation.
	 */
	public static final String TASK_ADD_FRAGMENT="AT";	
	public static final String TASK_FRAGMENT="TF";
	public static final String LIST_FRAGMENT="LF";

	private TListFragment listFragment;
	private TaskFragment tFragment;

	private ProgressDialog pd;

	public static final int SHOW_BUY_DIALOG = 2001;
	
	/**
	 * Handed to GoogleLogin.setAccess. Starts a forced full sync at most once per activity state.
	 * A widget launch skips it and leaves isFirstLoginDone false.
	 */
	private Runnable mGoogleLogin = new Runnable()
    {
        public void run()
        {
            if(! isFirstLoginDone)
            {    
	            if(!isCalledFromWidget) {
	            	ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.FULLSYNC", true);
		            isFirstLoginDone = true;
	            }
	        }
        }
    };
	
	/**
	 * Registered only in dual-pane mode: an edit in the list pane reloads the task pane.
	 */
	private TListFragment.OnDataChangedListener mListChanged = new TListFragment.OnDataChangedListener() {
		
		@Override
		public void onDataChanged() {
			tFragment.reload();			
		}
	};
	
	/**
	 * A data change in the task pane reloads both panes, so list names and counts stay in step.
	 */
	private TaskFragment.OnDataChanged mOnDataChanged = new TaskFragment.OnDataChanged() {
		
		@Override
		public void onDataChanged() {
			listFragment.reload();
			tFragment.reload();			
		}
	};
	
	
	/**
	 * Keeps the list pane's checked row in line when the task pane switches list by itself.
	 */
	private TaskFragment.OnListSwitched mOnListSwitched = new TaskFragment.OnListSwitched() {
		
		@Override
		public void onListSwitched(int pos) {
			listFragment.setChecked(pos);			
		}
	};
	
	
	/**
	 * The mDualScreen check keeps a list pick from switching the task pane when there is only one
	 * pane.
	 */
	private TListFragment.OnListSelectedListener mOnListSelectedListener = new TListFragment.OnListSelectedListener() {

		@Override
		public void onListSelected(int lid) {
			if(mDualScreen) tFragment.switchList(lid);
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

        super.onCreate(savedInstanceState);
        
       	dh = new DAO(getApplicationContext(), MyApplication.getDB());
       	// Called before setContentView because it may call requestWindowFeature, which Android
       	// allows only before content is set.
       	initialize();
			
        Log.d("Density", ""+getResources().getDisplayMetrics().density);
        AppRater.app_launched(this);
        if(Options.VERSION_TYPE == Options.VERSION_TRIAL)
        {
            BuyReminder.app_launched(this);
        }
        
        if (savedInstanceState != null) {
            isFirstLoginDone = savedInstanceState.getBoolean("PREFS_FIRST_SYNC");
        }

        Intent i = this.getIntent();
        // A launch from the list widget carries the action "AppWidgetList"; that flag stops the
        // first-login sync in mGoogleLogin.
        if (i.getAction().equals("AppWidgetList")) {
        	isCalledFromWidget = true;
        }
        gl = new GoogleLogin();
        gl.setAccess(this, mGoogleLogin);

        View parent = getLayoutInflater().inflate(R.layout.fragment_tasklists_test, null);
        setContentView(parent);

	    FrameLayout list = (FrameLayout)findViewById(R.id.listFragment);
	    // Only the dual-pane layout has this container, so a null lookup means single-pane.
	    mDualScreen = (list!=null);     
	    
	    FragmentManager fm = getSupportFragmentManager();
	    
        // app icon in action bar goes home on single-pane extra large screens
	    if(VersionHelper.isHoneyComb())
        {
        	if(!mDualScreen && ScreenHelper.isXLarge(getApplicationContext()))
        	{
                getActionBar().setDisplayHomeAsUpEnabled(true);
                setTitle("");
        	}
        }      
        
        // Runs when the layout is dual-pane but no list fragment was restored, as after switching
        // from a single-pane layout. A restored TaskFragment is removed, the list fragment is
        // added, and the same instance is added back to the taskFragment container. If an
        // AddTaskFragment is showing, the task fragment is left in place.
        if (mDualScreen && fm.findFragmentByTag(LIST_FRAGMENT) == null)
        {
        	
        	TaskFragment tfrag = (TaskFragment)fm.findFragmentByTag(TASK_FRAGMENT);
        	if (tfrag == null){
		        FragmentTransaction ft = fm.beginTransaction();
		        TListFragment tlf = new TListFragment();
		        ft.add(R.id.listFragment, tlf, LIST_FRAGMENT);
		        ft.commit();
		        // commit() only queues the transaction; executing it now lets the findFragmentById
		        // and findFragmentByTag lookups below see the new fragment.
		        fm.executePendingTransactions();
        	}
        	else{
        		AddTaskFragment AT = (AddTaskFragment) fm.findFragmentByTag(TASK_ADD_FRAGMENT);
        		
        		if(AT== null)
        		{
        	        FragmentTransaction ft = fm.beginTransaction();
        	        ft.remove(tfrag);
        	        ft.commit();
        		}        		
        		
		        FragmentTransaction ft = fm.beginTransaction();
		        TListFragment tlf = new TListFragment();
		        ft.add(R.id.listFragment, tlf, LIST_FRAGMENT);
		        ft.commit();
		        fm.executePendingTransactions();
		        
		        if(AT== null)
		        {
			        ft = fm.beginTransaction();
			        ft.add(R.id.taskFragment, tfrag, TASK_FRAGMENT);
			        ft.commit();
			        fm.executePendingTransactions();
		        }        	
        	}
        	
        }
        
        // Every layout needs a TaskFragment; one is created only if none was restored or re-added
        // above.
        if (fm.findFragmentByTag(TASK_FRAGMENT) == null)
        {
	        FragmentTransaction ft = fm.beginTransaction();
	        TaskFragment tf = new TaskFragment();
	        ft.add(R.id.taskFragment, tf, TASK_FRAGMENT);
	        ft.commit();
	        fm.executePendingTransactions();
        }
        
        // Both references are cleared first, so in single-pane mode ContextManager keeps no list
        // fragment from an earlier instance; only the dual-pane branch sets one again.
        ContextManager.setTaskFragment(null);
        ContextManager.setTasklistFragment(null);
        
        tFragment = (TaskFragment)getSupportFragmentManager().findFragmentByTag(TASK_FRAGMENT);
        ContextManager.setTaskFragment(tFragment);
        
        if(mDualScreen)
        {
        	// Looked up by container id, which finds the list fragment whether it was just added
        	// or restored.
        	listFragment = (TListFragment)getSupportFragmentManager().findFragmentById(R.id.listFragment);
        	ContextManager.setTasklistFragment(listFragment);
        	tFragment.setSwitchedList(mOnListSwitched);        
        	tFragment.setDataChanged(mOnDataChanged);
        }
        
        if(mDualScreen) {
        	listFragment.setDataChanged(mListChanged);        
        	listFragment.setListSelected(mOnListSelectedListener);        
        }
	}
    
	/**
	 * Rebuilds Options.criteria from the stored filter type, sort type and keyword in "MYPREFS".
	 * An unknown filter code falls back to ALL. An unknown sort code leaves whatever sort
	 * Criterion(true) starts with. A missing keyword becomes "". For example, with no prefs saved
	 * the result is FILTER_TYPE.ALL, SORTTYPE.BYDEFAULT and keyword "".
	 */
	public void resetCriteria(){
		PrefsManager pm = new PrefsManager("MYPREFS");
		int filterType = pm.getInt("PREFS_FILTERTYPE", Criterion.FILTER_ALL);
		int sortType = pm.getInt("PREFS_SORTTYPE", Criterion.BYDEFAULT);
		String filterKeyWord = pm.getString("PREFS_KEYWORD", null);
		
		Criterion criterion = new Criterion(true);
		if(filterType == Criterion.FILTER_COMPLETE){
			criterion.setFilterType(Criterion.FILTER_TYPE.COMPLETE);
		}
		else if(filterType == Criterion.FILTER_INCOMPLETE){
			criterion.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
		}
		else criterion.setFilterType(Criterion.FILTER_TYPE.ALL);

		if(sortType == Criterion.BYCOMPLETE_ASC){
			criterion.setSortType(Criterion.SORTTYPE.BYCOMPLETE_ASC);
		}
		else if(sortType == Criterion.BYCOMPLETE_DESC){
			criterion.setSortType(Criterion.SORTTYPE.BYCOMPLETE_DESC);
		}
		else if(sortType == Criterion.BYDATE_ASC){
			criterion.setSortType(Criterion.SORTTYPE.BYDATE_ASC);
		}
		else if(sortType == Criterion.BYDATE_DESC){
			criterion.setSortType(Criterion.SORTTYPE.BYDATE_DESC);
		}
		else if(sortType == Criterion.BYTITLE_ASC){
			criterion.setSortType(Criterion.SORTTYPE.BYTITLE_ASC);
		}
		else if(sortType == Criterion.BYTITLE_DESC){
			criterion.setSortType(Criterion.SORTTYPE.BYTITLE_DESC);
		}
		else if(sortType == Criterion.BYDEFAULT){
			criterion.setSortType(Criterion.SORTTYPE.BYDEFAULT);
		}
		else if(sortType == Criterion.BYPRIORITY_ASC){
			criterion.setSortType(Criterion.SORTTYPE.BYPRIORITY_ASC);
		}
		else if(sortType == Criterion.BYPRIORITY_DESC){
			criterion.setSortType(Criterion.SORTTYPE.BYPRIORITY_DESC);
		}
		else if(sortType == Criterion.BYORDER){
			criterion.setSortType(Criterion.SORTTYPE.BYORDER);
		}		
		
		if(filterKeyWord != null){
			criterion.setKeyword(filterKeyWord);
		}
		else criterion.setKeyword("");

		Options.criteria = criterion;
	}
	
    /**
     * Creates a new Typeface from the bundled asset on each call rather than reusing the static
     * ones.
     */
    public Typeface getTypeFace()
    {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");
        return tf;
    }
    
    /**
     * Order matters: ContextManager gets the context first because the option, typeface and
     * preference helpers called next read through it. Until the EULA is accepted, the EULA chain
     * runs and the progress dialog for the first sync is prepared. After that, only the what's-new
     * check runs.
     */
    public void initialize() 
    { 
    	if (!VersionHelper.isHoneyComb()) {
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}

    	ContextManager.setContext(getApplicationContext());
    	Constants.setConstants();
    	ContextManager.readOptions();
    	ContextManager.loadTypeFace();
    	resetCriteria();
    	RepeatScheduler.scheduleRepeatV2(this, dh);    	
    	
        if(!ContextManager.getPrefBool("PREFS_LICENSE_ACCEPT", false))
        {      
        	promptEula();
	    	initProgressDialog();
        }
        else showPromptWhatsNew();
        
        // Folders are created only when FolderUtil.hasStorage(true) succeeds.
        if(FolderUtil.hasStorage(true))
        {
        	FolderUtil.CreateFolder();
        	FolderUtil.CreateFolder("/TNT/IMAGES/");
        	FolderUtil.CreateFolder("/TNT/THUMBNAILS/");
        }
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the first-sync flag so onCreate can restore it after recreation.
        outState.putBoolean("PREFS_FIRST_SYNC", isFirstLoginDone);
    }

	public void loadOptions() 
	{
		// Delete confirmation defaults to on when the preference was never set.
		Options.DELETE_CONFIRMATION= ContextManager.getPrefBool("mDeleteConfirm", true);
	}	
    
	/**
	 * Shows the what's-new dialog once per upgrade. For example, installed code 12 and stored code
	 * 11 show it and store 12; on the next start 12 > 12 fails. A fresh install compares against
	 * 0, so it shows. A null version code shows nothing.
	 */
	public void showPromptWhatsNew() 
	{
		Integer vc = VersionHelper.getVersionCode(getApplicationContext());
		
		if(vc!=null)
		{
			int pVC = ContextManager.getPrefInt("PREFS_LAST_RECORDED", 0);
			
			if(vc>pVC)
			{
			    promptWhatsNew();
			    ContextManager.putInt("PREFS_LAST_RECORDED",vc);
			}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) {        
        case android.R.id.home:        	
        	// The action-bar home button does the same switchList(-1) that onBackPressed uses to
        	// leave a list in single-pane mode.
        	ContextManager.getTaskFragment().switchList(-1);
            break;
        } 
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Routes results by request code: 0 is the account pick for GoogleLogin, 1 and 2 refresh the
	 * task pane (2 also syncs lists), the attachment codes reload views, and 24601 is the sync
	 * service's reply.
	 */
	protected void onActivityResult(int requestCode, int result, Intent data)
	{
		switch (requestCode)
		{
			case 0:
            {
			    if (result == Activity.RESULT_OK)
			    {
			    	gl.gotAccount(true);
			    }
			}
            break;			
            case 1:
            {
			    if (result == Activity.RESULT_OK)
			    {
			    	tFragment.onActivityUpdate();
			    }
            }
			break;
            case 2:
            {
	            if (result == Activity.RESULT_OK)
			    {
	            	tFragment.onActivityUpdate();
	            	ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASKLIST", false);
			    }
            }
            break;            
            case TaskView.START_PICTURE_ATTACHMENT_REQUEST_CODE:
            {
	            if (result == Activity.RESULT_OK)
			    {
	            	// A missing "list_id" extra gives -1, which skips the reload; otherwise the
	            	// list's view and view -2 are reloaded.
	            	int lid = data.getIntExtra("list_id", -1);
	            	if(lid != -1) {	            	
	            		ContextManager.getTaskFragment().reloadViewAt2(lid);
	            		ContextManager.getTaskFragment().reloadViewAt2(-2);
	            	}
			    }
            } 
            break;
            case TaskView.START_MAP_ATTACHMENT_REQUEST_CODE:
            {
	            if (result == Activity.RESULT_OK)
			    {
	            	int lid = data.getIntExtra("list_id", -1);
	            	if(lid != -1) {	            	
	            		ContextManager.getTaskFragment().reloadViewAt2(lid);
	            		ContextManager.getTaskFragment().reloadViewAt2(-2);
	            	}
			    }
            } 
            break;            
			// result of the sync service
            case 24601:
            {
				Log.d("SYNC_SERVICE", "INTENT RETURN");
		
				String succ_msg;
				String fail_msg;
				// The reply's action picks the message pair: full sync, single task, or list
				// messages for any other action.
				if(data.getStringExtra("com.obbemex.SERVICE_ACTION").equalsIgnoreCase("com.obbemex.SERVICE_ACTION.FULLSYNC"))
				{
					succ_msg = ContextManager.getString(R.string.synchronize_full_success_message);
					fail_msg = ContextManager.getString(R.string.synchronize_full_fail_message);
				}
				else if(data.getStringExtra("com.obbemex.SERVICE_ACTION").equalsIgnoreCase("com.obbemex.SERVICE_ACTION.SYNCTASK"))
				{
					succ_msg = ContextManager.getString(R.string.synchronize_task_success_message);
					fail_msg = ContextManager.getString(R.string.synchronize_task_fail_message);
				}
				else
				{
					succ_msg = ContextManager.getString(R.string.synchronize_list_success_message);
					fail_msg = ContextManager.getString(R.string.synchronize_list_fail_message);
				}
				
				// Only a successful full sync reloads panes and shows a success toast; any failed
				// action shows its failure toast.
				if(result == Activity.RESULT_OK)
				{
					if(data.getStringExtra("com.obbemex.SERVICE_ACTION").equalsIgnoreCase("com.obbemex.SERVICE_ACTION.FULLSYNC"))
					{
	                    ContextManager.getTaskFragment().reload();
	                    if(mDualScreen) ContextManager.getTasklistFragment().reload();
	                    
                		Toast.makeText(getApplicationContext(), succ_msg, Toast.LENGTH_LONG).show();
					}
	                                    
				}
				else
				{
					Toast.makeText(getApplicationContext(), fail_msg, Toast.LENGTH_LONG).show();
				}
				
				// Refresh indicators are reset whatever the outcome; pbInd and iSync are used
				// without a null check, so they must already exist.
				if(TaskFragment.miRefresh!=null) TaskFragment.miRefresh.setActionView(null);
				TaskFragment.pbInd.setVisibility(View.GONE);
				TaskFragment.iSync.setVisibility(View.VISIBLE);

		        // pd is non-null only on the first-run path, so the first sync's reply closes the
		        // progress dialog and shows what's new once. Clearing pd keeps later replies from
		        // doing this again.
		        if (pd != null) {
		            pd.dismiss();
		            showPromptWhatsNew();
		            pd = null;
		        }
            }
            break;       
		}     /* end of switch requestCode */
		
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Returns no retained object; the call serves only to mark the coming destroy as a
		// configuration change.
		isOrientationChanged = true;
		return null;
	}	
	
	/**
	 * Set as GoogleLogin's runnable by askAccount; pd must already come from initProgressDialog,
	 * as initialize() ensures on the first-run path.
	 */
	public Runnable firstLogin = new Runnable()
	{
	      public void run()
	      {
		        pd.show();
		        ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.FULLSYNC", true);
	      }
	};

	private CloudTask getOuterClass()
	{
		return CloudTask.this;
	}	
	
	/**
	 * Lists the device's Google accounts by name. A pick stores sync mode "1" and the chosen
	 * account name in the private "MyPrefs" file, using commit so the write is done before login
	 * starts. It then switches the login runnable to firstLogin and reports the account.
	 */
	private void askAccount()
	{
		final Activity activity = getOuterClass();
		AlertDialog.Builder builder = new AlertDialog.Builder(getOuterClass());
		builder.setTitle(R.string.select_google_account);
				
		final GoogleAccountManager accountManager = new GoogleAccountManager(activity);
		final Account[] accounts = accountManager.getAccounts();
		final int size = accounts.length;
		String[] names = new String[size];
		for(int ii = 0; ii < size; ii++)
		{
			names[ii] = accounts[ii].name;
		}
		
		builder.setItems(names, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				 ContextManager.putString("mSync", String.valueOf(1));
				 SharedPreferences settings = getOuterClass().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
				 SharedPreferences.Editor edit = settings.edit();
				 edit.putString("accountName", accounts[which].name);				 
				 edit.commit();
				 gl.setRunnable(firstLogin);
				 gl.gotAccount(true);
			}
		});
		
		builder.create();
		builder.show();
	}	
	
	/**
	 * Not cancelable, so the user must choose: agree saves PREFS_LICENSE_ACCEPT and moves to the
	 * sync-mode question, deny finishes the activity.
	 */
	private void promptEula()
	{
        AlertDialog.Builder ad = new AlertDialog.Builder(getOuterClass());
        ad.setMessage(R.string.eula_text);
        ad.setTitle(R.string.eula);
        ad.setPositiveButton(R.string.license_agree, new AlertDialog.OnClickListener()
        {
              public void onClick(DialogInterface dialog, int which)
              {
                    ContextManager.putBoolean("PREFS_LICENSE_ACCEPT",true);
                    askSyncMode();
                    dialog.dismiss();
              }
        });
        
        ad.setNegativeButton(R.string.license_deny, new AlertDialog.OnClickListener()
        {
              public void onClick(DialogInterface dialog, int which)
              {
                    finish();
                    dialog.dismiss();
              }
        });
        
        ad.setCancelable(false);        
        ad.show();
  }	
	
	/**
	 * Sync leads to the account picker. Sync disabled stores mode "2" and calls
	 * createBogusTasklist on the task fragment. The trial version then shows the limitation
	 * screen, followed by what's new.
	 */
	private void askSyncMode()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(getOuterClass());
		ad.setMessage(R.string.select_sync_mode);
		ad.setPositiveButton(R.string.Sync, new AlertDialog.OnClickListener()
		{
	          public void onClick(DialogInterface dialog, int which)
	          {
	    			askAccount();
	                dialog.dismiss();
	          }
	    });
		ad.setNegativeButton(R.string.sync_disabled, new AlertDialog.OnClickListener()
		{
	          public void onClick(DialogInterface dialog, int which)
	          {
	        	  ContextManager.putString("mSync", String.valueOf(2));
	        	  ContextManager.getTaskFragment().createBogusTasklist();
	        	  
    			  if(Options.VERSION_TYPE==Options.VERSION_TRIAL)
    			  {
    	    	      LiteLimitationHelper.showLimitationScreen(getOuterClass(), new Runnable()
    	    	      {
    					@Override
    					public void run() {
    						showPromptWhatsNew();	
    					}	    	    		  
    	    	      });    	    	      
    	    	  }	        	              
	        	  dialog.dismiss();
	          }
	    });
		
		ad.setCancelable(false);
		ad.show();
	}	
	
	private void promptWhatsNew()
	{
        AlertDialog.Builder ad = new AlertDialog.Builder(getOuterClass());
        ad.setMessage(R.string.whats_new_message);
        ad.setTitle(R.string.whats_new_title);
        ad.setPositiveButton(R.string.whats_new_ok, new AlertDialog.OnClickListener()
        {
              public void onClick(DialogInterface dialog, int which)
              {
            	    // PREFS_WHATS_NEW is written when OK is pressed; the version check itself uses
            	    // PREFS_LAST_RECORDED.
            	    ContextManager.putBoolean("PREFS_WHATS_NEW",true);
                    dialog.dismiss();
              }
        });        
        ad.show();
	}	

    /**
     * Builds a spinner dialog that cannot be cancelled; firstLogin shows it and the sync reply
     * under request code 24601 dismisses it.
     */
    public void initProgressDialog() {
    	
        pd = new ProgressDialog(getOuterClass());
	    pd.setCancelable(false);
	    pd.setTitle(R.string.dialog_synchronize_wait);
	    pd.setMessage(ContextManager.getString(R.string.dialog_synchronize_progress));
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
	public void onBackPressed()
    {    	
    	// In single-pane mode with no add-task screen open, Back leaves an open list for the
    	// summary, and from the summary opens the ads activity. In dual-pane mode Back goes to the
    	// ads activity unless an add-task screen is open.
    	AddTaskFragment atf = (AddTaskFragment)getSupportFragmentManager().findFragmentByTag(TASK_ADD_FRAGMENT);
    	if(!mDualScreen)
    	{
        	if(atf == null)
        	{
	        	if(ContextManager.getTaskFragment().isSummary()) startAdsActivity();
	        	else ContextManager.getTaskFragment().switchList(-1);
        	}
        	else super.onBackPressed();
    	}
    	else
    	{
    		if(atf == null) startAdsActivity(); 
    		else super.onBackPressed();
    	}    		
    }
    
    public void startAdsActivity()
    {
    	// Back at the top level opens AdsUtil's ads activity with a remove button and the app name
    	// instead of the default back handling.
    	AdsUtil.startAdsActivityWithRemoveButton(this, false, true, getString(R.string.app_name), true);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);		
	}
	
	@Override
	protected void onDestroy()
	{
    	// The trial backup service starts only when both FolderUtil.hasStorage checks pass.
    	if(Options.VERSION_TYPE==Options.VERSION_TRIAL && FolderUtil.hasStorage(false) && FolderUtil.hasStorage(true))
    	{
			Intent i = new Intent("com.obbemex.tasksntodos.Service.BackupService").setPackage(getPackageName());
			startService(i);
    	}
    	// Any stored mSync other than "0" starts a task sync, including the default "1"; a
    	// rotation skips it through isOrientationChanged.
    	if(Integer.valueOf(ContextManager.getPrefString("mSync", String.valueOf(1))) != 0)
    	{
    		if(ContextManager.getTaskFragment() != null && !isOrientationChanged)
    		{
    			ContextManager.getTaskFragment().runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", true);
    		}
    	}
    	// The widgets are refreshed whatever the sync mode, and a later start is no longer one from
    	// the widget.
    	if(!isOrientationChanged)
    	{
			Intent i = new Intent("com.obbemex.tasksntodos.Service.WidgetUpdateService").setPackage(getPackageName());
			startService(i);
			isCalledFromWidget = false;
    	}
    		
    	super.onDestroy();
	}
	
	/**
	 * Prints the tree depth-first to standard output, each title padded by its task's indent. For
	 * example, indent 3 formats " " with "%3s", giving three spaces; indent 0 uses "" because
	 * "%0s" is not a valid format.
	 */
	public void print(GTree<CTask> root)
	{
	    for(GTree<CTask> gt : root.getChildren())
	    {
	        int numberOfSpaces = gt.getData().indent;
	        // create a string with numberOfSpaces spaces:
	        String s = numberOfSpaces == 0 ? "" : String.format("%" + numberOfSpaces + "s", " ");
	        System.out.println(s + gt.getData().getTask().title.toString());
	        if(gt.hasChildren())
	            print(gt);
	    }
	}
	
	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * removing each group's children.
	 */
	private void unbindDrawables(View view)
	{
	    if (view.getBackground() != null)
	    {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup)
	    {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	        {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}	
}
