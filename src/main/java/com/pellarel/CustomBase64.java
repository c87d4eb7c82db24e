/*
 * Hands the bytes and flags unchanged to android.util.Base64.encodeToString and returns its text.
 */
package com.pellarel;

import android.util.Base64;

// Base64 with android.util.Base64's flags
public class CustomBase64 {

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
