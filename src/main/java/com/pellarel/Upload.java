package com.pellarel;

import android.content.Context;

public class Upload {

	// The server's answer: 1 registered, 2 email ID exists, 3 failed; 0 when it can't be reached
	public static int UploadRegistrationInfo(String email, String pin, String regId, Context context, Settings settings) {
		try {
			return Integer.parseInt(ServerUtilities.post("register.cgi", "email", email, "pin", pin, "regId", regId));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void DeleteAccount(Context context, String email, String pin, String regId) {
		ServerUtilities.post("deleteAccount.cgi", "email", email, "pin", pin, "regId", regId);
	}
}
