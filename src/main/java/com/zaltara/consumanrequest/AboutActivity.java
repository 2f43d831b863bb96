/*
 * Shows the app's name and version, and returns to the dashboard from the home button, passing back
 * the idUsuario it received.
 */
package com.zaltara.consumanrequest;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Keeps the idUsuario it was opened with so the home button can pass it back to the dashboard.
 */
public class AboutActivity extends AppCompatActivity {

	private int idUsuario;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The id defaults to 0 when the extra is absent.
		idUsuario = getIntent().getIntExtra("idUsuario", 0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String version = "";
		// If the package lookup fails, version stays empty and the version line is still filled,
		// just without a value.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version, version));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, DashboardActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing dashboard in the
			// task, so returning home does not stack another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("idUsuario", idUsuario);
			startActivity(intent);
			return true;
		}
		// Any other menu item gets the default handling.
		return super.onOptionsItemSelected(item);
	}
}
