/*
 * Shows the icon legend as a list built from two parallel string arrays of labels and values, and
 * returns to the dashboard from the home button, passing back the idUsuario it received.
 */
package com.zaltara.consumanrequest;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltara.utils.ListViewLegendAdapter;

public class LegendActivity extends AppCompatActivity {

	private ListView lvwLegend;
	private int idUsuario;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legend);

		// If the intent has no extras the exception is caught and logged, and idUsuario stays 0.
		try {
			Intent intentData = getIntent();
			Bundle extras = intentData.getExtras();
			idUsuario = extras.getInt("idUsuario");
		} catch (Exception e) {
            Log.e("GetUser: ",String.valueOf(e.getMessage()));
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		ListViewLegendAdapter adapter = new ListViewLegendAdapter(this, 0, getResources().getStringArray(R.array.legend_opts),getResources().getStringArray(R.array.legend_values));
		lvwLegend = findViewById(R.id.legend_listView);
		lvwLegend.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// CLEAR_TOP drops this screen and anything above an existing dashboard; without
			// single-top the dashboard is recreated, so its onCreate runs again.
			Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("idUsuario", idUsuario);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
