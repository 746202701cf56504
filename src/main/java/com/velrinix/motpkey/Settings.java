/*
 * Shows the preference screen loaded from the setting XML resource and attaches a click listener
 * to the security list preference.
 */
package com.velrinix.motpkey;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	ListPreference security;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// findPreference returns null if the XML lacks this key, and the next line would then
		// throw.
		security = (ListPreference)findPreference(getString(R.string.setting_app_security));
		security.setOnPreferenceClickListener(onPreferenceClickListener);
		
	}

	/**
	 * Returning false leaves the click unhandled, so the list preference still opens its choices
	 * as usual.
	 */
	Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			return false;
		}
	};
}
