package com.obbemex.houseads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbemex.library.store.StoreBuild;
import com.obbemex.tasksntodos.R;

/**
 * Stand-in for the house-ads exit screen, whose real content (the maker's other apps, or a banner
 * when IS_BANNER is set) comes from an ad service. It shows the APP_TITLE, an Exit button that
 * finishes and, when APP_REMOVE_ADS is set, a remove-ads button that asks to upgrade through the
 * store. Its views are built here: this package's R holds ids of another build.
 */
public class AdsActivity extends Activity {
	public static final String IS_BANNER = "IS_BANNER";
	public static final String APP_TITLE = "APP_TITLE";
	public static final String APP_REMOVE_ADS = "APP_REMOVE_ADS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra(APP_TITLE));
		title.setTextSize(24);
		layout.addView(title);

		if (getIntent().getBooleanExtra(APP_REMOVE_ADS, false)) {
			Button removeAds = new Button(this);
			removeAds.setText(R.string.remove_ads);
			removeAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StoreBuild.getSingleInstance().showUpgradeDialog(AdsActivity.this);
				}
			});
			layout.addView(removeAds);
		}

		Button exit = new Button(this);
		exit.setText(R.string.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(exit);

		setContentView(layout);
	}
}
