package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.obbemex.tasksntodos.R;

/**
 * The About tab of InfoTabActivity.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
