/*
 * Loads the app's account and state values from the default SharedPreferences into fields in
 * Initialize. Callers change them in memory, and the values are written back only by SaveSettings.
 * Initialize must run first, since SaveSettings uses the preferences object it sets. Keys written
 * elsewhere after that, such as by the Preferences screen, are not seen until Initialize runs
 * again.
 */
package com.pellarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The app's settings, in the default SharedPreferences that the Preferences screen edits too
public class Settings {

	private SharedPreferences mPreferences = null;
	private boolean registered = false;
	private String regID = null;
	private String emailID = "";
	private String pin = "";
	/**
	 * This value is read-only here. SaveSettings doesn't write CommandSuccess, so whatever stored
	 * that key keeps its value.
	 */
	private boolean commandSuccess = false;
	private boolean appRated = false;

	public void Initialize(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		registered = mPreferences.getBoolean("Registered", false);
		// RegID defaults to null, while the email ID and PIN default to empty text.
		regID = mPreferences.getString("RegID", null);
		emailID = mPreferences.getString("EmailID", "");
		pin = mPreferences.getString("PIN", "");
		commandSuccess = mPreferences.getBoolean("CommandSuccess", false);
		appRated = mPreferences.getBoolean("AppRated", false);
	}

	public void SaveSettings() {
		mPreferences.edit().putBoolean("Registered", registered).putString("RegID", regID).putString("EmailID", emailID).putString("PIN", pin)
				.putBoolean("AppRated", appRated).commit();
	}

	public boolean getRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public String getRegID() {
		return regID;
	}

	public void setRegID(String regID) {
		this.regID = regID;
	}

	public String getEmailID() {
		return emailID;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	public String getPIN() {
		return pin;
	}

	public void setPIN(String pin) {
		this.pin = pin;
	}

	public boolean getCommandSuccess() {
		return commandSuccess;
	}

	public boolean getAppRated() {
		return appRated;
	}

	public void setAppRated(boolean appRated) {
		this.appRated = appRated;
	}
}
