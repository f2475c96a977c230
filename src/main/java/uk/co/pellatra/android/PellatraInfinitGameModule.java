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
	
	public native void bindModule();

	public boolean checkCustomerStatus() 
	{		
		// True only when the customer status equals statusC.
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
