/*
 * Shows two preferences whose clicks each open a confirmation dialog, and confirming starts an
 * AsyncTask that exports or imports the database behind the DAO held statically by CloudTask.
 * onCreate must run first, since it wires the listeners and fills dh and accountName, which the
 * tasks later read from their worker thread. The account name from the "MyPrefs" shared
 * preferences is shared by both tasks, and only the restore task refuses to run without one. Each
 * task shows a ProgressDialog while it works and a toast with the outcome when it ends.
 */
package com.obbemex.tasksntodos.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DataXmlExporter;
import com.obbemex.tasksntodos.Util.DataXmlImporter;

import java.io.IOException;

/**
 * Preference screen that backs up the task database to XML and restores it. If either action was
 * started, it reports RESULT_OK to the caller, set as the action starts.
 */
public class DataPreferences extends PreferenceActivity{
	/**
	 * Keys of the two entries in R.xml.data_preferences; findPreference returns null for a key the
	 * XML lacks, and the listener wiring in onCreate would then throw a NullPointerException.
	 */
	private static String PREFS_BACKUP = "mBackup";
	private static String PREFS_RESTORE = "mRestore";
	private Preference mBackup,mRestore;
	private DAO dh = null;
	/**
	 * Set when either action is confirmed and never cleared, so onStop keeps reporting RESULT_OK
	 * for the rest of this screen's life.
	 */
	private boolean isDirty = false;
	/**
	 * Stays null when no account was stored; backup still passes it to the exporter, while restore
	 * stops in onPreExecute.
	 */
	private String accountName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.data_preferences);

		mBackup = findPreference(PREFS_BACKUP);
	    mRestore = findPreference(PREFS_RESTORE);

		mBackup.setOnPreferenceClickListener(mOnBackupPreferenceClick);
		mRestore.setOnPreferenceClickListener(mOnRestorePreferenceClick);
		
		// Same as calling getSharedPreferences on this activity; the "accountName" key yields null
		// when absent.
		SharedPreferences myPref1 = getOuterClass().getSharedPreferences("MyPrefs", MODE_PRIVATE);
		accountName = myPref1.getString("accountName", null);
		
        // Reuses CloudTask's shared DAO instead of opening one here; both tasks reach the database
        // through dh.getDb() off the UI thread.
        dh = CloudTask.dh;
	}
	
    private Preference.OnPreferenceClickListener mOnBackupPreferenceClick =
		new Preference.OnPreferenceClickListener() {
    	
			public boolean onPreferenceClick(Preference preference) {
			
			    AlertDialog.Builder alert = new AlertDialog.Builder(getOuterClass());
        		
        		// Only the positive button starts any work; the negative one just closes the
        		// dialog.
        		alert.setPositiveButton(ContextManager.getString(R.string.dialog_alert_backup),new DialogInterface.OnClickListener()
            	{

        			public void onClick(DialogInterface dialog, int which)
					{
						// A new task per confirmation, since each AsyncTask instance can be
						// executed only once; it is created and started on the UI thread, as
						// AsyncTask requires.
						new BackupAsync().execute();
						isDirty=true;
						setResult(RESULT_OK);
					}
            	});
            	
            	alert.setNegativeButton(ContextManager.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                       dialog.dismiss();                     
                    }
                  });
				
					alert.setMessage(R.string.dialog_alert_backup_confirm);			   
					
					alert.show();
				
				// Returning false leaves the click unhandled, so any default behaviour the
				// preference declares still runs after the dialog appears.
				return false;
			}
    	
    	
    };
    
    private Preference.OnPreferenceClickListener mOnRestorePreferenceClick =
            new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getOuterClass());

                    alert.setPositiveButton(ContextManager.getString(R.string.dialog_alert_restore),new DialogInterface.OnClickListener()
                    {
                
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Same flow as backup; when no account is stored the task cancels
                            // itself in onPreExecute, yet isDirty and RESULT_OK below are still
                            // set.
                            new RestoreAsync().execute();
                            isDirty=true;
                            setResult(RESULT_OK);
                        }
                    });
                    
                    alert.setNegativeButton(ContextManager.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           dialog.dismiss();                     
                        }
                      });
                    
                        alert.setMessage(R.string.dialog_alert_restore_confirm);           
                        
                        alert.show();
                    
                    
                    return false;
                }
            };

	
	/**
	 * Gives the anonymous listeners and tasks a handle to the activity, where a bare this would
	 * mean the inner object.
	 */
	private DataPreferences getOuterClass() {
        return this;
    }
    
    @Override
    protected void onStop() 
    {
        // The result is set again in onStop; finish() has already delivered the one set when an
        // action started.
        if(isDirty)
        {
            setResult(RESULT_OK);
        }
        super.onStop();
    }

    /**
     * Runs the XML export on a worker thread; the Boolean result only separates success from an
     * IOException, and the string args are never read.
     */
    public class BackupAsync extends AsyncTask<String, Void, Boolean> {
        /**
         * Built with the activity as context when the task is constructed; shown in onPreExecute
         * and closed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(DataPreferences.this);
    
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(ContextManager.getString(R.string.progress_dialog_database_backup_message));
            this.dialog.show();
        }
    
        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(final String... args) {
    
            DataXmlExporter dxe = new DataXmlExporter(dh.getDb());
            try {
                // Any IOException becomes a false result and the failure toast; other exceptions
                // are not caught here.
                dxe.export("TNT", "tnt_", accountName);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
    
            return true;
        }
    
        @Override
        protected void onPostExecute(final Boolean result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
    
            
            // onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
            // at once instead of queuing it.
            getOuterClass().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    
                    
                    String message_success = ContextManager.getResources().getString(R.string.prefs_database_backup_success);
                    String message_fail = ContextManager.getResources().getString(R.string.prefs_database_backup_fail);
                    
                    
                    // Unboxed safely, since doInBackground only ever returns true or false, never
                    // null.
                    if ( result ) 
                    {
                        Toast.makeText(getApplicationContext(), message_success, Toast.LENGTH_LONG).show();
                    } 
                    else 
                    {
                        Toast.makeText(getApplicationContext(), message_fail, Toast.LENGTH_LONG).show();
                    }
                
                
                }
            });
    
            super.onPostExecute(result);
        }
    
    }    
    
    /**
     * Mirrors BackupAsync for the import, but also carries the importer's own error text from the
     * worker thread to onPostExecute.
     */
    public class RestoreAsync extends AsyncTask<String, Void, Boolean> {
        /**
         * Non-null only after a failed import, holding the importer's text.
         */
        String message=null;
        private final ProgressDialog dialog = new ProgressDialog(DataPreferences.this);

        @Override
            protected void onPreExecute() {
            // Without an account the import is not attempted: cancel(true) means onPostExecute
            // never runs, so no progress dialog or outcome toast follows the account toast.
            if(accountName==null){


            	getOuterClass().runOnUiThread(new Runnable()
      		 	{
      		 	public void run()
          		{
      		 	Toast.makeText(getOuterClass(), ContextManager.getString(R.string.import_account_no_acc), Toast.LENGTH_LONG).show();
      		 	}
		       });
            	
            	this.dialog.dismiss();
				
            	cancel(true);
            	return;
			}
            
            
              this.dialog.setMessage(ContextManager.getString(R.string.progress_dialog_database_restore_message));
              this.dialog.show();
            }

           // automatically done on worker thread (separate from UI thread)
            
            
              @Override
              protected Boolean doInBackground(final String... args) {
                  DataXmlImporter dxi = new DataXmlImporter(dh.getDb());
                  // importFromXML reports success as a boolean rather than throwing; on false its
                  // getMessage() text is kept for the toast.
                  boolean isSuccess = dxi.importFromXML("", accountName);
                  if(!isSuccess)message=dxi.getMessage();
                  return isSuccess;
              }


            @Override
            protected void onPostExecute(final Boolean result) {
              if (this.dialog.isShowing()) {
                  this.dialog.dismiss();
              }
              
              // message is set only when the import failed, so result is false here too, and the
              // user sees two toasts: the importer's text, then the generic failure message.
              if(message!=null){
            	  
            	
              	getOuterClass().runOnUiThread(new Runnable()
      		 	{
      		 	public void run()
          		{
      		 	Toast.makeText(getOuterClass(),message, Toast.LENGTH_LONG).show();
      		 	}
		       });
            	
            	this.dialog.dismiss();
				
			}
              getOuterClass().runOnUiThread(new Runnable()
      		 	{
      		 	public void run()
          		{
                  
                  
                  String message_success = ContextManager.getResources().getString(R.string.prefs_database_restore_success);
                  String message_fail = ContextManager.getResources().getString(R.string.prefs_database_restore_fail);
                  
                  
                  if ( result ) 
                  {
                      Toast.makeText(getApplicationContext(), message_success, Toast.LENGTH_LONG).show();
                  } 
                  else 
                  {
                      Toast.makeText(getApplicationContext(), message_fail, Toast.LENGTH_LONG).show();
                  }
              
                  
                  
                  
          		}
              });
              super.onPostExecute(result);
            }


      }

}
