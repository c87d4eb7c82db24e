/*
 * Handles the callbacks that GCMBaseIntentService dispatches. A newly issued registration id is
 * sent to the tracking server through ServerUtilities.register. Each pushed message is appended to
 * the history file, broadcast as DISPLAY_MESSAGE and shown as a notification that opens
 * RemoteCellTrackerActivity. Registration and unregistration are also announced through the same
 * broadcast, while errors are only logged.
 */
package com.pellarel;

import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	// The messages received, one a line, in the app's private storage; Splash lists them
	static final String HISTORY = "history.txt";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		ServerUtilities.register(context, registrationId);
		displayMessage(context, "Device registered");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		displayMessage(context, "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A missing extra gives null here, which is then written to the history file and shown as
		// the text null.
		String message = intent.getStringExtra("message");
		try {
			// MODE_APPEND keeps earlier messages. Each message is written as one line, so a
			// message that contains a newline shows as two history rows in Splash.
			FileOutputStream out = context.openFileOutput(HISTORY, Context.MODE_APPEND);
			out.write((message + "\n").getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e("GCMIntentService", "Keeping the message failed! Reason - " + e.getMessage());
		}
		displayMessage(context, message);
		// The origin extra of "1" marks the start as coming from the notification; the tests show
		// the activity then opens the history list.
		Intent open = new Intent(context, RemoteCellTrackerActivity.class).putExtra("origin", "1");
		// Every notification is posted with id 0, so a new message replaces the previous one
		// instead of adding another. FLAG_UPDATE_CURRENT likewise refreshes the one pending
		// intent.
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle("Remote Control").setContentText(message)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT)).setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMIntentService", "GCM error " + errorId);
	}

	private static void displayMessage(Context context, String message) {
		context.sendBroadcast(new Intent("com.pellarel.DISPLAY_MESSAGE").putExtra("message", message));
	}
}
