/*
 * Entry screen that hosts one WebFragment in the content frame and passes it the id of the module
 * to show; the action bar's up button acts as back.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.web.WebFragment;

/** The start: shows the module of the ModuleId extra, else the first module of the data file. */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after recreation the fragment manager restores the fragment
		// itself, and adding another would stack two.
		if (savedInstanceState == null) {
			ApplicationContext appContext = (ApplicationContext) getApplicationContext();
			Bundle arguments = new Bundle();
			arguments.putLong("ModuleId", getIntent().getLongExtra("ModuleId", appContext.dataManager.getFirstModuleId()));
			WebFragment fragment = new WebFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
}
