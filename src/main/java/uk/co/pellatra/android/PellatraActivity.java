/*
 * Sets up a fullscreen GL game screen and passes the activity's lifecycle, key, touch and
 * accelerometer events to native code through a group of singleton modules. onCreate must run its
 * steps in order. The settings module is bound before its size and touch options are read, and the
 * input, web and string modules receive the activity before any event arrives. Each lifecycle
 * callback calls the framework first and then the lifecycle module. Audio starts in onStart and is
 * released in onDestroy, which also ends the process.
 */
package uk.co.pellatra.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public class PellatraActivity extends Activity implements SensorEventListener 
{	
	protected GLSurfaceView glView;   
	private int state;
	private PellatraAudioModule audioModule;
	private PellatraTimeModule timeModule;
	/**
	 * Copied from the settings module at the end of onCreate. It decides whether onTouchEvent
	 * forwards normalized multi-pointer touches or single-pointer pixel touches.
	 */
	private boolean multiTouchEnabled;
	
		
	public PellatraActivity() 
	{
		super();
		state = 1;
		audioModule = null;
		timeModule = null;
		multiTouchEnabled = true;
	}
		
	
	public void exit() 
	{
		finish();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);	
		// Every activity result goes to the email module singleton after the framework's own
		// handling.
		PellatraEmailUtilityModule.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
                
        // Fullscreen is requested before setContentView, while the window is still being set up.
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
 
        glView = new GameSurfaceView(this);
        
        PellatraSettingsModule settingsModule = PellatraSettingsModule.getInstance();
        // The native side is bound before width and height are read, because the fixed surface
        // size below comes from those values.
        settingsModule.bindModule();
        
        // A zero in either dimension means no fixed size, so the surface follows the view. For
        // example, 800x480 fixes the buffer at 800x480, while 0x480 leaves it unfixed.
        if( 0 != settingsModule.getWidth() && 0 != settingsModule.getHeight() )
        {        	
        	glView.getHolder().setFixedSize( settingsModule.getWidth(), settingsModule.getHeight() );
        }
        
        setContentView(glView);
        
        settingsModule.setResolution( glView.getWidth(), glView.getHeight() );
                
        PellatraInputModule.getInstance().initialize(this);
                
        audioModule = new PellatraAudioModule(this);
        timeModule = new PellatraTimeModule(this);
        
        PellatraWebModule.getInstance().initialize(this);
        
        StringResolver.getInstance().setActivity(this);
                
        // Read only here, so a later change to the setting takes effect at the next onCreate.
        multiTouchEnabled = settingsModule.getMultiTouch();
        
        PellatraLifecycleModule.getInstance().onCreate();
    }	
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();		
		PellatraLifecycleModule.getInstance().onDestroy();
		if( null != audioModule )
		{
			audioModule.deinitAudio();
		}
		
		// After cleanup the whole process is ended, so static singleton state does not carry over
		// to the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
        boolean handled = PellatraInputModule.getInstance().keyEvent(event.getAction(), 
        		keyCode, event.getUnicodeChar(), event);
        
        System.out.println("Key Down: " + keyCode);
        
        // The search key is always consumed. Volume keys always go to the framework even when
        // native code handled them, so the system volume still changes. Other keys reach the
        // framework only when unhandled.
        if( KeyEvent.KEYCODE_SEARCH == keyCode )
		{
        	handled = true;
		}
		else if( false == handled || 
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
		{
			handled = super.onKeyDown(keyCode, event);
		}
		                
        return handled;
	}	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{		
		boolean handled = PellatraInputModule.getInstance().keyEvent(event.getAction(), 
        		keyCode, event.getUnicodeChar(), event);
		
		System.out.println("Key Up: " + keyCode);
		
		if( KeyEvent.KEYCODE_SEARCH == keyCode )
		{
        	handled = true;
		}
        else if( false == handled )
		{
			handled = super.onKeyUp(keyCode, event);
		}
		        
        return handled;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
        glView.onPause();
        ((SensorManager) getSystemService( SENSOR_SERVICE )).unregisterListener( this );
        
        PellatraLifecycleModule.getInstance().onPause();        
        
        IxriliaInputManager.getInstance().resumeController();
	}
	
	@Override
	public void onRestart() 
	{
		super.onRestart();
		PellatraLifecycleModule.getInstance().onRestart();
	}


	@Override
	public void onResume() 
	{
		super.onResume();
		glView.onResume();
		// The accelerometer is registered at game rate only when the setting asks for it, and it
		// is removed again in onPause.
		if( PellatraSettingsModule.getInstance().getAccelerometer() )
		{
			SensorManager sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
			sensorManager.registerListener( this, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), 
					SensorManager.SENSOR_DELAY_GAME );
		}
		PellatraLifecycleModule.getInstance().onResume();
		
		IxriliaInputManager.getInstance().toggleUi();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
			// values[0], values[1] and values[2] are the x, y and z acceleration, passed to native
			// code unchanged.
			PellatraInputModule.getInstance().accelerometerEvent( event.values[ 0 ], event.values[ 1 ],
	            	event.values[ 2 ] );
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();		
		// The audio track exists only after initAudio, so startAudio does nothing before that.
		if( null != audioModule )
		{
			audioModule.startAudio();
		}
		PellatraLifecycleModule.getInstance().onStart();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();		
		PellatraLifecycleModule.getInstance().onStop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Touches reach the native input module only when the framework's own handling did not
		// consume them.
		boolean eventHandled = super.onTouchEvent( event );
		
		if( false == eventHandled )
		{
			if( true == multiTouchEnabled )
			{
				if( event.getAction() == MotionEvent.ACTION_MOVE )
				{
					// Every pointer of a move is forwarded, but eventHandled ends up holding only
					// the result for the last pointer.
					for( int eventIndex = 0; eventIndex < event.getPointerCount(); 
							eventIndex++ )
					{
						int pointerId = event.getPointerId( eventIndex );
						// Dividing by the view size gives a value from 0 to 1. For example, x=540
						// on a 1080-pixel-wide view becomes 0.5.
						float x = event.getX( eventIndex ) / glView.getWidth();
						float y = event.getY( eventIndex ) / glView.getHeight();
										
						eventHandled = PellatraInputModule.getInstance().touchEvent( 
								event.getAction() & MotionEvent.ACTION_MASK, x, y, pointerId, event );
					}
				}
				else
				{			
					// For down and up events the pointer index is packed into the action. For
					// example, action 0x0105 gives index 1 and masked action 5
					// (ACTION_POINTER_DOWN).
					int eventIndex = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) 
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int pointerId = event.getPointerId( eventIndex );
					float x = event.getX( eventIndex ) / glView.getWidth();
					float y = event.getY( eventIndex ) / glView.getHeight();
					eventHandled = PellatraInputModule.getInstance().touchEvent( 
							event.getAction() & MotionEvent.ACTION_MASK, x, y, pointerId, event );
				}
			}
			else
			{
				// Single-touch mode sends the raw, unmasked action, whole-pixel coordinates
				// truncated by the int cast, and pointer id 0.
				eventHandled = PellatraInputModule.getInstance().touchEvent( 
						event.getAction(), (int) event.getX(), (int) event.getY(), 0, event );				
			}
		}
		
		return eventHandled;
	}
}
