/*
 * Small input and service helpers: three overloads hide the soft keyboard for a view's window, one
 * asks the keyboard to show for a view, and one checks whether a service class is running.
 */
package com.obbemex.tasksntodos.Util;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

public class MiscUtils {

	public static void dismissKeyboard(Context ctx, EditText myEditText) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
	}

	public static void dismissKeyboard(Context ctx, AutoCompleteTextView myEditText) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
	}
	
	public static void dismissKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	public static boolean isMyServiceRunning(Context context, String ServiceClassName) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service; the match is on the fully qualified
	    // class name, so a simple name never matches.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ServiceClassName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static void popKeyboard(final View aView)  {
		// Posted to the view's message queue, so the request runs on the UI thread after work
		// already queued there, such as the view's layout.
		aView.post(new Runnable() {

			@Override
			public void run() {
			    InputMethodManager methodManager = (InputMethodManager)aView.getContext().getSystemService(
			            Context.INPUT_METHOD_SERVICE);
			    methodManager.showSoftInput(aView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
	
}
