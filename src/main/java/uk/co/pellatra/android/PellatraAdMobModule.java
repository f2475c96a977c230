/*
 * Builds a banner AdView for the activity, loads an ad into it and adds it, hidden, inside a
 * full-screen RelativeLayout. The layout's id, 42, lets later calls find it. setLocation and
 * setVisible look the layout up by that id and change its gravity and visibility. createAdView
 * must come first, because both methods use the activity it stores.
 */
package uk.co.pellatra.android;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class PellatraAdMobModule
{
	private static PellatraAdMobModule instance;
	private static int adViewId;
	
	private PellatraActivity activity;
	private boolean visible;
	private int horizontalGravity;
	private int verticalGravity;
	private AdView adView;
	
	public static PellatraAdMobModule getInstance()
	{
		if( null == instance )
		{
			instance = new PellatraAdMobModule();
		}
		
		return instance;
	}
	
	public final void createAdView( PellatraActivity activityIn, String adUnitId )
	{
		adViewId = 42;
		activity = activityIn;
		bindModule();
		
		horizontalGravity = Gravity.BOTTOM;
		verticalGravity = Gravity.CENTER_HORIZONTAL;
		
		final RelativeLayout adLayout = new RelativeLayout( activity );
		
		AdRequest request = new AdRequest();
		adView = new AdView( activity, AdSize.BANNER, adUnitId );
		
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		
		adLayout.addView(adView, adParams);
		// The two gravity values are only OR-ed together, so it does not matter which field holds
		// which flag.
		adLayout.setGravity( horizontalGravity | verticalGravity );
		
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		
		adView.loadAd( request );
		adLayout.setId( adViewId );
		adLayout.setVisibility( View.GONE );
		
		// The layout is attached on the UI thread, so it may not be findable by id right after
		// createAdView returns. setLocation and setVisible skip a null layout.
		activityIn.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					activity.addContentView( adLayout, layoutParams );
				}
			}
		);		
	}
	
	public native void bindModule();
	
	public void setLocation( int horizontalGravityIn, int verticalGravityIn )
	{
		horizontalGravity = horizontalGravityIn;
		verticalGravity = verticalGravityIn;
		// This lookup runs on the calling thread, unlike the one in setVisible. The new gravity is
		// also stored so that setVisible reapplies it.
		RelativeLayout layout = (RelativeLayout) activity.findViewById( adViewId );
		
		if( null != layout )
		{
			layout.setGravity( horizontalGravityIn | verticalGravityIn );
		}
	}
	
	public void setVisible( final boolean isVisible )
	{
		activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run() 
				{
					RelativeLayout layout = (RelativeLayout) activity.findViewById( adViewId );
					
					if( null != layout )
					{
						if( true == isVisible )
						{
							// The visible flag makes a repeated call with the same value do
							// nothing. It starts false, which matches the layout's initial GONE
							// state.
							if( false == visible )
							{
								layout.setGravity( horizontalGravity | verticalGravity );
								layout.setVisibility( View.VISIBLE );
								layout.setEnabled( true );
								adView.setFocusable( false );
								
								visible = true;
							}
						}
						else
						{
							if( true == visible )
							{
								layout.setGravity( horizontalGravity | verticalGravity );
								layout.setVisibility( View.GONE );
								layout.setEnabled( false );
								
								visible = false;
							}
						}
					}
				}
			}
		);
	}
}
