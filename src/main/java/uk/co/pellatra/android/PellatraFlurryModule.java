/*
 * Forwards analytics sessions and events to the Flurry agent for the activity passed to
 * initialize. The key "EMPTY", which is also the default, means no key is set; events are then
 * printed to standard output instead of logged.
 */
package uk.co.pellatra.android;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class PellatraFlurryModule
{
	private static PellatraFlurryModule instance = null;
	private PellatraActivity activity;
	private String apiKey;
	private boolean apiKeySet;
		
	public PellatraFlurryModule() 
	{
		super();
		activity = null;
		apiKey = "EMPTY";
		apiKeySet = false;
	}
	
	public static PellatraFlurryModule getInstance()
    {
		if( null == instance )
		{
			instance = new PellatraFlurryModule();
		}
    	
		return instance;
    }
	
	public final void initialize( PellatraActivity activityIn, String apiKeyIn )
	{			
		activity = activityIn;
		apiKey = apiKeyIn;
		if(!"EMPTY".equals(apiKey))
		{
			apiKeySet = true;
		}
			
		bindModule();
	}
	
	public native void bindModule();
	
	public void endFlurrySession()
	{
		FlurryAgent.onEndSession(activity);
	}
	
	public void sendFlurryEvent( String eventName, String[] keys, String[] values, int length )
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// keys and values are read in pairs up to length, so both arrays need at least length
		// entries. A repeated key keeps its last value.
		for(int x = 0; x < length; ++x)
		{
			map.put(keys[x], values[x]);
		}
		
		if(true == apiKeySet)
		{
			FlurryAgent.logEvent( eventName, map );
		}
		else
		{
			System.out.println("Flurry Event: " + eventName);
		}
	}
	
	public void startFlurrySession()
	{
		if( null != instance )
		{
			FlurryAgent.onStartSession( activity, apiKey );
		}		
	}
	
}
