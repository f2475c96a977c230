/*
 * Passes key, touch, accelerometer and Ixrilia controller input from the activity to native
 * methods. Their boolean results tell the activity whether an event was consumed. initialize must
 * run before toggleOnscreenKeyboard, which uses the stored activity.
 */
package uk.co.pellatra.android;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class PellatraInputModule
{
	private static PellatraInputModule instance = null;
	
	private boolean xoButtonsSwapped;
	private PellatraActivity activity;

	public PellatraInputModule()
	{
		xoButtonsSwapped = false;
	}

	public static PellatraInputModule getInstance()
	{
		if( null == instance )
		{
			instance = new PellatraInputModule();
		}

		return instance;
	}
	
	public final void initialize( PellatraActivity activityIn )
	{
        activity = activityIn;
        bindModule();
        // Only ever set to false in this class, so xperiaXOButtonsSwapped always returns false.
        xoButtonsSwapped = false;
	}
	
	public native boolean accelerometerEvent( float x, float y, float z );
	
	public native void bindModule();
	
	public void connectIxrilia()
	{
		IxriliaInputManager.getInstance().startController();
	}
	
	public void disconnectIxrilia()
	{
		IxriliaInputManager.getInstance().releaseController();
	}
	
    public native boolean keyEvent( int action, int code, int chr, KeyEvent event );
    
    public void toggleOnscreenKeyboard()
    {
    	// The window's soft input mode is set to always visible before toggleSoftInput is called
    	// with no flags.
    	activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
        InputMethodManager imm = (InputMethodManager) activity.getSystemService( 
        		Context.INPUT_METHOD_SERVICE );
        
        imm.toggleSoftInput(0, 0);
    }
    
	public native boolean touchEvent( int action, float x, float y, int pointerId, MotionEvent event );
	
	public boolean xperiaXOButtonsSwapped()
    {
    	return xoButtonsSwapped;
    }
	
    public native boolean ixriliaControllerEvent( PellatraIxriliaEvent event );
}
