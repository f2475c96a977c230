/*
 * getInstance creates the instance on first call; initialize ignores the activity and only calls
 * the native bindModule, once per call.
 */
package uk.co.pellatra.android;

/**
 * Singleton bound to the engine once the activity has initialised it.
 */
public class PellatraWebModule
{
	private static PellatraWebModule instance = null;
	
	public static PellatraWebModule getInstance()
	{
		if( null == instance )
		{
			instance = new PellatraWebModule();
		}
		
		return instance;
	}
	
	public final void initialize( PellatraActivity activityIn )
	{
		bindModule();
	}
	
	public native void bindModule();
}
