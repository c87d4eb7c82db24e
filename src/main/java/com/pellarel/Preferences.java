package com.pellarel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Edits the email ID and PIN that Settings keeps
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
