/*
 * Stand-in for the Android Market licensing library (com.android.vending.licensing), which
 * cannot be had here: an obfuscated value that AESObfuscator did not make.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
