package com.ibm.ad.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Passwords are kept in the preferences Base64-encoded.
 */
public final class PasswordUtils {

	private PasswordUtils() {
	}

	/**
	 * @return the plain password of the Base64 text (empty for an empty text)
	 */
	public static String decrypt(String encrypted) {
		// Surrounding whitespace is dropped; null fails with NullPointerException, text that is
		// not Base64 with IllegalArgumentException.
		return new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
	}
}
