/*
 * Builds the game's OpenGL ES surface, setting the client version before the renderer as
 * GLSurfaceView requires, and forwards window focus changes to the lifecycle module.
 */
package uk.co.pellatra.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

final class GameSurfaceView extends GLSurfaceView {
	public GameSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(PellatraSettingsModule.getInstance().getEsVersion());
		// The context must be an PellatraActivity, or this cast throws.
		setRenderer(new PellatraGraphicsModule((PellatraActivity) context));
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		PellatraLifecycleModule.getInstance().onFocusChange(hasWindowFocus);
	}
}
