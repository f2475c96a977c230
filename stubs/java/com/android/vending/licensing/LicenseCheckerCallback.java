/*
 * Stand-in for the Android Market licensing library (com.android.vending.licensing), which
 * cannot be had here: what the licence checker tells its caller.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	/** The licence server allows the application. */
	void allow();

	/** The licence server refuses the application. */
	void dontAllow();

	/** The check could not be made (an error in the application or the library). */
	void c();
}
