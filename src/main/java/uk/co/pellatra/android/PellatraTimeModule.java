package uk.co.pellatra.android;

/**
 * Built by the activity; binds itself to the engine.
 */
public class PellatraTimeModule
{
	private PellatraActivity activity;
	
	public PellatraTimeModule( PellatraActivity activityIn )
	{
		activity = activityIn;
		bindModule();
	}
	
	public native void bindModule();
}
