package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obbemex.tasksntodos.R;

/**
 * The License tab of InfoTabActivity: the licence text (eula_text) the first run asks to accept.
 */
public class LicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		((TextView) findViewById(R.id.license)).setText(R.string.eula_text);
	}
}
