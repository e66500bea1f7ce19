package biz.velnovia.wa_lib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import biz.velnovia.walkingaboutlib.R;

/**
 * Preferences screen (res/xml/prefs.xml), stored in the default shared preferences.
 */
public class WaPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
