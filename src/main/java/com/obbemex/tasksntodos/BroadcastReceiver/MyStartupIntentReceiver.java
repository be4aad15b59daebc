/*
 * On any broadcast it receives, starts this app's service by action name and logs at error level.
 */
package com.obbemex.tasksntodos.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyStartupIntentReceiver extends BroadcastReceiver {
	public final String TAG = "MyStartupIntentReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startupIntent = new Intent();  
		// Setting the package makes the intent explicit, which newer Android versions require for
		// startService.
		startupIntent.setAction("com.obbemex.tasksntodos.Service.MyService").setPackage(context.getPackageName());  
		context.startService(startupIntent); 
		Log.e(TAG, "MyStartupIntentReceiver started");
	}
}
