/*
 * Stand-in for GreenDroid's GDTabActivity (outside UI library, not served by a registry):
 * a TabActivity showing a plain title bar above the layout that createLayout() names, which
 * holds the TabHost @android:id/tabhost with @android:id/tabs and @android:id/tabcontent.
 * Like GreenDroid, its own bar takes the place of the window's title and action bar.
 */
package greendroid.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public abstract class GDTabActivity extends TabActivity {
	private TextView mActionBar;

	public abstract int createLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mActionBar = new TextView(this);
		mActionBar.setText(getTitle());
		mActionBar.setPadding(12, 12, 12, 12);
		root.addView(mActionBar);
		getLayoutInflater().inflate(createLayout(), root);
		setContentView(root);
	}

	public View getGDActionBar() {
		return mActionBar;
	}

	public void addTab(String tag, CharSequence label, Intent intent) {
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec(tag).setIndicator(label).setContent(intent));
	}
}
