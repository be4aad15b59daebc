/*
 * Checks an OAuth2 token by pinging the Tasks service and returns it unchanged if the ping
 * succeeds. On IOException it finds the account named under accountName in MyPrefs, invalidates
 * the old token and blocks on AccountManager for a new one in the tasks scope. It then pings with
 * the new token, and on success stores it as PREFS_TOKEN in the default shared preferences and
 * returns it. Each failure on that path returns null. Being static synchronized, concurrent
 * callers refresh one at a time.
 */
package com.obbemex.tasksntodos.Auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.obbemex.tasksntodos.GTaskService2;

import java.io.IOException;

public class GtasksTokenValidator {
	
	public static synchronized String validateAuthToken(String authToken, Context context) {								
		
		GoogleAccountManager accountManager = new GoogleAccountManager(context);
		GoogleAccessProtectedResource accessProtectedResource = new GoogleAccessProtectedResource(null);				
		
		GTaskService2 service = new GTaskService2(context, authToken);
	
		try{								
			
			service.ping();
       	  	
       	} catch(IOException e){					       		
       		SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
       		
       		// An empty string is the default when no name was saved; a null account ends the
       		// method with null before any token is touched.
       		Account account = accountManager.getAccountByName(settings.getString("accountName", ""));
       				
       		
       		if (account == null){
       			return null;
       		}
       		
       		
       		//need to invalidate the old one first
       		accountManager.invalidateAuthToken(authToken);
       		
       		// With notifyAuthFailure true, a needed user approval posts a notification and the
       		// bundle holds no token, which the else branch turns into null.
       		final AccountManagerFuture<Bundle> future = accountManager.manager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/tasks", true, null, null);           	
                      		
                      		
       		Bundle bundle = null;
       		
       		//now get the new access token from google server
           	try {            		           		           		
           	    // getResult blocks until the account service answers, so this method must not be
           	    // called from the main thread.
           	    bundle = future.getResult();            	
           	    
           	    if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {              		               		               		                                            
                    bundle = future.getResult();
             
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    
                    //test out with new token
                    GTaskService2 service2 = new GTaskService2(context, authToken);
                    
                    try{								
						
						service2.ping();
						
					    SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(context);
					    // The new token is saved only after it has passed its own ping.
					    settings2.edit().putString("PREFS_TOKEN", authToken)
		    	  		.commit();            						
						
					} catch(IOException e2){
						e2.printStackTrace();
						return null;
					}
                    
                    
           	    }  else {
           	    	return null;
           	    
           	    }
           	                        	                           	                        	    
           	} catch (Exception e1) {           		           	
           		// Covers cancellation, authenticator and I/O errors from getResult, and any other
           		// exception in the refresh.
           		e1.printStackTrace();                
           		return null;
           	}           		           		                                               
                      	  
       	  
		}		
		
		// The original token if the first ping worked, otherwise the refreshed one.
		return authToken;
	}		

}
