/*
 * Hosts a tab screen with its own action bar hidden and two tabs, About then License, each
 * launching its activity with an extra that asks that activity to hide its action bar too;
 * createLayout supplies the layout this tab screen uses.
 */
package com.obbemex.tasksntodos.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obbemex.tasksntodos.R;

import greendroid.app.GDTabActivity;

public class InfoTabActivity extends GDTabActivity {

	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getGDActionBar().setVisibility(View.GONE);
		
		String s = getString(R.string.prefs_about);
		Intent i = new Intent(InfoTabActivity.this,AboutActivity.class);
		i.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY",View.GONE);
		addTab(s,s,i);

		s = getString(R.string.license);
		i = new Intent(InfoTabActivity.this,LicenseActivity.class);
		i.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_VISIBILITY",View.GONE);
		addTab(s,s,i);


	}
	




	@Override
	public int createLayout()
	{
		return R.layout.info;
	}


	

}
