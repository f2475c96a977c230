/*
 * Looks up Android string resources by their resource name, using the Resources and package name
 * of the activity given to setActivity. Both are read from the activity on first use and then
 * cached, so setActivity must run before getStringByName, and a later activity does not change the
 * cached values.
 */
package uk.co.pellatra.android;

import android.content.res.Resources;

/**
 * Android-specific singleton class to resolve string resources based on contextual information
 * defined in the activity. 
 */
public final class StringResolver {
	private static StringResolver instance = null;
	private Resources resources;
	private PellatraActivity activity;
	private String packageName;

	public static StringResolver getInstance() {
		if (instance == null) {
			instance = new StringResolver();
		}
		return instance;
	}

	public StringResolver(){
		activity = null;
		resources = null;
		packageName = null;
	}

	private final Resources getResources() {
		if (resources == null) {
			resources = activity.getResources();
		}
		return resources;
	}

	public final String getStringByName(final String name) {
		// getIdentifier returns 0 for an unknown name, and getString then throws
		// Resources.NotFoundException.
		return(getResources().getString(getResources().getIdentifier(name, "string", 
					packageName == null ? packageName = activity.getPackageName() : packageName)));
	}

	public final void setActivity(PellatraActivity activityIn) {
		activity = activityIn;
	}
}
