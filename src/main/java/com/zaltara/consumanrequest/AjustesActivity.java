/*
 * The preferences that the app reads: the server address (url_consuman) and whether synced work
 * requests are deleted before the download (sync_delete_work_request).
 */
package com.zaltara.consumanrequest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AjustesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
