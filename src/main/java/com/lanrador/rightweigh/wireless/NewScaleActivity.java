/*
 * Shows the add-scale screen, setting the toolbar titles and font and showing a long snackbar. It
 * shows or hides a demo-mode toolbar based on a stored preference. On first creation it adds a BLE
 * scan fragment that receives the launching intent's extras. Pressing back returns a cancelled
 * result that echoes the caller's Type extra.
 */
package com.lanrador.rightweigh.wireless;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrador.rightweigh.R;

public class NewScaleActivity extends AppCompatActivity {

	protected BleDeviceScanFragment mBleScanFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A new fragment is built on every creation but is only added when there is no saved
		// state. After recreation the fragment manager restores the earlier one, and this field
		// then points at an instance that is not attached.
		mBleScanFragment = new BleDeviceScanFragment();
		super.onCreate(savedInstanceState);
		Typeface font = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
		setContentView(R.layout.new_scale_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		Toolbar demotoolbar = (Toolbar) findViewById(R.id.demo_toolbar);

		TextView demomTitle = (TextView) demotoolbar.findViewById(R.id.toolbar_title);
		demomTitle.setText(R.string.demo_mode);

		demomTitle.setTypeface(font);

		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

		mTitle.setText(R.string.add_scale);
		mTitle.setTypeface(font);

		LinearLayout forsnacking = (LinearLayout) findViewById(R.id.add_container);
		Snackbar snackbar = Snackbar.make(forsnacking, getString(R.string.restart_scales), Snackbar.LENGTH_LONG);

		snackbar.show();


		mBleScanFragment.setArguments(getIntent().getExtras());

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(null);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean demoMode = sharedPrefs.getBoolean(getString(R.string.pref_demo_key), false);

		if (demoMode) {
			demotoolbar.setVisibility(View.VISIBLE);
		} else {
			demotoolbar.setVisibility(View.GONE);
		}


		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.add_container, mBleScanFragment).commit();
		}
	}


	@Override
	public void onBackPressed() {
		Log.i("NEWSCALEACTIVITY","RETURNING: ");
		Intent returnIntent = new Intent();

		// Runs once, writing bluetoothdevices0 with the value None.
		for (int i = 0; i < 1; i++) {
			returnIntent.putExtra("bluetoothdevices" + i,
					"None");
		}
		// The launching intent must carry extras, or this line throws.
		returnIntent.putExtra("Type",
				getIntent().getExtras().getString("Type"));
		// The result is set before finish so the cancelled code and intent reach the caller.
		setResult(Activity.RESULT_CANCELED, returnIntent);

		finish();

		super.onBackPressed();
	}

}
