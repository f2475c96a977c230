/*
 * Stand-in for the Flurry analytics library (com.flurry.android), which cannot be had here: there
 * is no analytics server, so it prints and keeps (in `received`) each call it gets.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	/** One line per call, in order. */
	public static final List<String> received = new ArrayList<String>();

	private static synchronized void receive(String line) {
		System.out.println("flurry: " + line);
		received.add(line);
	}

	public static void onStartSession(Context context, String apiKey) {
		receive("onStartSession " + context.getClass().getName() + " key=" + apiKey);
	}

	public static void onEndSession(Context context) {
		receive("onEndSession " + context.getClass().getName());
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		receive("logEvent " + eventName + " " + new TreeMap<String, String>(parameters));
	}
}
