package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obbemex.tasksntodos.R;

/**
 * The License tab of InfoTabActivity: the licence text (eula_text) the first run asks to accept.
 */
public class LicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// InfoTabActivity's tab strip stands in for the title: it passes GONE to hide it.
		if (getIntent().getIntExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY", View.VISIBLE) == View.GONE)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.license);
		((TextView) findViewById(R.id.license)).setText(R.string.eula_text);
	}
}
