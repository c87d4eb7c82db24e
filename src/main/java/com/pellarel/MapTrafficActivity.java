/*
 * Shows the latest GPS fix as latitude and longitude text. It displays the last known fix at once
 * if there is one, then listens for updates until the activity is destroyed. Each fix also sets
 * the static mIsLocationDetailsUpdated, which nothing here resets.
 */
package com.pellarel;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

// Shows the phone's current location
public class MapTrafficActivity extends Activity implements LocationListener {

	public static boolean mIsLocationDetailsUpdated = false;
	private TextView mLocationText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocationText = new TextView(this);
		mLocationText.setText("Waiting for the location...");
		setContentView(mLocationText);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// This is null when the GPS provider has no fix yet; the waiting text then stays until the
		// first update.
		if (last != null)
			onLocationChanged(last);
		// A zero minimum time and distance ask for every update the provider gives.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	/**
	 * Removing the listener stops updates from reaching the view of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocationText.setText("Latitude: " + location.getLatitude() + "\nLongitude: " + location.getLongitude());
		mIsLocationDetailsUpdated = true;
	}
}
