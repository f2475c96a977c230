/*
 * The instance is created on first getInstance and has no fields, so it only carries the native
 * methods; each one should be called from the activity callback of the same name, in the order
 * Android delivers them.
 */
package uk.co.pellatra.android;

/**
 * Singleton that hands the activity's lifecycle and the game view's window focus to the engine.
 */
public class PellatraLifecycleModule
{
	private static PellatraLifecycleModule instance = null;
	
	public static PellatraLifecycleModule getInstance()
	{
		if( null == instance )
		{
			instance = new PellatraLifecycleModule();
		}
		
		return instance;
	}
	
	public native void onCreate();
	
	public native void onDestroy();
	
	public native void onFocusChange( boolean hasFocus );
	
	public native void onPause();
	
	public native void onRestart();
	
	public native void onResume();
	
	public native void onStart();
	
	public native void onStop();
}
