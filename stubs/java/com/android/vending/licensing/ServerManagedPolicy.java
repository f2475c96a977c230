/*
 * Stand-in for the Android Market licensing library (com.android.vending.licensing), which
 * cannot be had here: the policy the checker is built with. It keeps what it is given; the
 * stand-in licence server never answers with anything it would have to store.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	final Context context;
	final AESObfuscator obfuscator;

	/**
	 * Unlike the library's, this loads no stored licence state.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
