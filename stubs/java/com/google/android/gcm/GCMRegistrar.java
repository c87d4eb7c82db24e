/*
 * Stand-in for the GCM client library (gcm.jar, served by no registry): the members the app calls. register issues
 * a new id and delivers it the way GCM does, as a REGISTRATION broadcast to the app's package.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	// The stand-in runs on any device and needs no manifest check
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return store(context).getString("regId", "");
	}

	public static void setRegistrationId(Context context, String regId) {
		store(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, new Intent(REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString()));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return store(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		store(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void onDestroy(Context context) {
	}

	private static void deliver(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
