/*
 * getInstance creates the one instance on first use. initialize ignores the activity it is given
 * and only calls the native bindModule, and handleActivityResult is native too, so activity
 * results go straight to the engine.
 */
package uk.co.pellatra.android;

import android.content.Intent;

/**
 * Singleton bound to the engine once the activity has initialised it; activity results (such as
 * the mail app's) go back to the engine.
 */
public class PellatraEmailUtilityModule
{
	private static PellatraEmailUtilityModule instance = null;
	
	public static PellatraEmailUtilityModule getInstance()
	{
		if( null == instance )
		{
			instance = new PellatraEmailUtilityModule();
		}
		
		return instance;
	}
	
	/**
	 * Binding happens only here, so this must run before the engine expects handleActivityResult
	 * calls.
	 */
	public final void initialize( PellatraActivity activityIn )
	{
		bindModule();
	}
	
	public native void bindModule();
	
	public native void handleActivityResult( int requestCode, int resultCode, Intent data );
}
