/*
 * All three Renderer callbacks are native, so surface creation, resizing and every frame's drawing
 * happen in the engine on GLSurfaceView's render thread; the constructor keeps nothing from the
 * activity.
 */
package uk.co.pellatra.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view's renderer: GLSurfaceView calls it on its GL thread, and the engine draws.
 */
public class PellatraGraphicsModule implements GLSurfaceView.Renderer
{
	public PellatraGraphicsModule( PellatraActivity activityIn )
	{
	}
	
	@Override
	public native void onDrawFrame( GL10 gl );
	
	/**
	 * GLSurfaceView calls this after creation and on every size change, before drawing frames at
	 * the new size.
	 */
	@Override
	public native void onSurfaceChanged( GL10 gl, int width, int height );
	
	@Override
	public native void onSurfaceCreated( GL10 gl, EGLConfig config );
}
