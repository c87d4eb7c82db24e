/*
 * Keeps one flag, AdminActivated, in the default SharedPreferences. Initialize must run before
 * either accessor, because both use the preferences object it loads.
 */
package com.pellarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// Whether the admin privilege was activated, as TakePictureActivity stored it
public class AdminActivationSetting {

	private SharedPreferences mPreferences = null;

	public void Initialize(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getActivated() {
		// This is false until a value has been stored.
		return mPreferences.getBoolean("AdminActivated", false);
	}

	public void setActivated(boolean activated) {
		mPreferences.edit().putBoolean("AdminActivated", activated).commit();
	}
}
