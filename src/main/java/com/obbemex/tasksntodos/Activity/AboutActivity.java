package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.obbemex.tasksntodos.R;

/**
 * The About tab of InfoTabActivity.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// InfoTabActivity's tab strip stands in for the title: it passes GONE to hide it.
		if (getIntent().getIntExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY", View.VISIBLE) == View.GONE)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
	}
}
