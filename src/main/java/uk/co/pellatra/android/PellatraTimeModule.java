/*
 * Binding happens in the constructor, so creating the module is all it takes; the activity
 * argument is not kept.
 */
package uk.co.pellatra.android;

/**
 * Built by the activity; binds itself to the engine.
 */
public class PellatraTimeModule
{
	public PellatraTimeModule( PellatraActivity activityIn )
	{
		bindModule();
	}
	
	public native void bindModule();
}
