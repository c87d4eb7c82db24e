package com.pellarel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public final class ServerUtilities {

	// The tracking server's address; a run or test points it elsewhere with the system property pellarel.server
	static String serverUrl() {
		return System.getProperty("pellarel.server", "https://remote-locator.example/cgi-bin/GCM/");
	}

	// Posts the fields (name, value, name, value...) to one of the server's scripts: the answer's first line, or null
	static String post(String script, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2)
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + script).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
			if (connection.getResponseCode() != 200)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			reader.close();
			return line == null ? "" : line.trim();
		} catch (IOException e) {
			Log.e("ServerUtilities", "Posting to " + script + " failed! Reason - " + e.getMessage());
			return null;
		}
	}

	// Sends the GCM id to the server
	public static boolean register(Context context, String regId) {
		boolean registered = post("getHeaders.cgi", "regId", regId) != null;
		if (registered)
			GCMRegistrar.setRegisteredOnServer(context, true);
		return registered;
	}
}
