package uk.co.pellatra.angrywife;

import uk.co.pellatra.android.PellatraApplication;
import uk.co.pellatra.android.IxriliaInputManager;

/**
 * This is the main application class.
 */
public class MainApplication extends PellatraApplication {
	/** Called when the application is created. */
	public void onCreate() {
		super.onCreate();   
		IxriliaInputManager.getInstance().setApplication(this);
	}

	public void onTerminate() {
		IxriliaInputManager.getInstance().releaseController();
		super.onTerminate();
	}
}
