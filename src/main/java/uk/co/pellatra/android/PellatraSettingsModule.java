/*
 * Holds display and input options: a fixed surface size and portrait, accelerometer and
 * multi-touch flags. Setters store values, and the activity reads them in onCreate and onResume.
 * bindModule and getEsVersion are implemented natively.
 */
package uk.co.pellatra.android;

/**
 * Plain value holder. A width and height of 0 mean no fixed surface size, as checked in
 * PellatraActivity.onCreate.
 */
public class PellatraSettingsModule 
{
	private static PellatraSettingsModule instance = null;
	
	private int width;
	private int height;
	private boolean portrait;
	private boolean accelerometer;
	private boolean multiTouch;
	
	private PellatraSettingsModule()
	{
		width = 0;
		height = 0;
		portrait = false;
		accelerometer = false;
		// Multi-touch is on by default, the other flags start off and the size starts at 0x0.
		multiTouch = true;
	}
	
	public static PellatraSettingsModule getInstance()
    {
		if( null == instance )
		{
			instance = new PellatraSettingsModule();
		}
    	
		return instance;
    }
	
	public native void bindModule();
	
	public boolean getAccelerometer()
	{
		return accelerometer;
	}
	
	public native int getEsVersion();
	
	public int getHeight()
	{
		return height;
	}
	
	public boolean getMultiTouch()
	{
		return multiTouch;
	}

	public int getWidth()
	{
		return width;
	}
	
	public boolean isPortrait()
	{
		return portrait;
	}

	public void setResolution(int w, int h) 
	{
		width = w;
		height = h;
	}
	
	public void useAccelerometer( boolean accel )
	{
		accelerometer = accel;
	}
	
	public void useMultiTouch( boolean multiTouchIn )
	{
		multiTouch = multiTouchIn;
	}
	
	public void usePortrait( boolean portraitIn )
	{
		portrait = portraitIn;		
	}
	
}
