/*
 * Static helpers for activities. One adds an ad banner into a view's ad_layout. isAdminActivated
 * asks DevicePolicyManager live whether DeviceAdminSampleReceiver is an active admin, unlike the
 * copy kept by AdminActivationSetting.
 */
package com.pellarel;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import ads.AdView;

public class utils {

	public static void AddAdView(Activity activity) {
		// The decor view is the window's root, so ad_layout is found anywhere in the activity's
		// content.
		AddAdView(activity.getWindow().getDecorView(), activity);
	}

	// Puts the ad banner into the view's ad_layout
	public static void AddAdView(View view, Activity activity) {
		((LinearLayout) view.findViewById(R.id.ad_layout)).addView(new AdView(activity));
	}

	public static boolean isAdminActivated(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return dpm.isAdminActive(new ComponentName(context, DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.class));
	}
}
