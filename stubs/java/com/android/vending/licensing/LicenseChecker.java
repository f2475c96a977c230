/*
 * Stand-in for the Android Market licensing library (com.android.vending.licensing), which
 * cannot be had here. There is no licence server: this checker stands for one that always
 * refuses, so every check ends in the callback's dontAllow, on the main thread, as an answer that
 * arrives after the call returns. No key passes it.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ServerManagedPolicy policy;
	private final String publicKey;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
		this.policy = policy;
		// The key is kept only for printing; the library decodes it here and throws
		// IllegalArgumentException on a bad key.
		this.publicKey = publicKey;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		System.out.println("licence server: check for " + policy.context.getPackageName() + " refused (key "
				+ publicKey + ")");
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		});
	}

	/** Answers still on their way are dropped. */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
