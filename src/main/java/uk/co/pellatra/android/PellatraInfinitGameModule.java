/*
 * Lets native code, bound in initialize, query a subscription service's customer status, submit
 * scores stamped with the current time and open the service's menu.
 */
package uk.co.pellatra.android;

/**
 * Thin wrapper over the com.torvaren.API subscription calls.
 */
public class PellatraInfinitGameModule 
{
	private static PellatraInfinitGameModule instance = null;
	private PellatraActivity activity;
	
	public PellatraInfinitGameModule()
	{
		activity = null;
	}
	
	public static PellatraInfinitGameModule getInstance()
	{
		if( null == instance )
		{
			instance = new PellatraInfinitGameModule();
		}
		
		return instance;
	}
	
	/** Creates the InfinitGame client's state for the game's activity, which logs in quietly. */
	public final void initialize( PellatraActivity activityIn )
	{
		activity = activityIn;
		new com.torvaren.API.AppState( activity );
		bindModule();
	}
	
	public native void bindModule();

	public boolean checkCustomerStatus() 
	{		
		// True only when the reported status equals SubscriptionApi.statusC. AppState.instance is
		// dereferenced here, so it must already be non-null.
		return com.torvaren.API.AppState.instance.getCustomerStatus().equals(com.torvaren.API.SubscriptionApi.statusC);
	}

	public void sendScore(int score) 
	{
		com.torvaren.API.AppState.instance.submitScore( score, com.torvaren.API.SubscriptionApi.currentTimestamp() );
	}

	public void showInfinitGamePopup()
	{

		com.torvaren.API.SubscriptionApi.openMenu( activity );
	}
	
}
