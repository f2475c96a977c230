/*
 * Starts the game activity: it sets up the save, email, session, game and string modules with this
 * activity, starts the license manager, then switches straight to glView through exit(). Until
 * exit() runs, any key press finishes the activity. Sessions follow onStart and onStop, and the
 * license manager supplies dialogs and is stopped on destroy.
 */
package uk.co.pellatra.angrywife;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import uk.co.pellatra.android.PellatraActivity;
import uk.co.pellatra.android.PellatraEmailUtilityModule;
import uk.co.pellatra.android.PellatraFlurryModule;
import uk.co.pellatra.android.PellatraInfinitGameModule;
import uk.co.pellatra.android.PellatraLifecycleModule;
import uk.co.pellatra.android.PellatraRamPakLoaderModule;
import uk.co.pellatra.android.PellatraSaveDataUtilityModule;
import uk.co.pellatra.android.LicenseManager;
import uk.co.pellatra.android.StringResolver;

public class MainActivity extends PellatraActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "apkmania.com", Toast.LENGTH_LONG).show();
		// The loader module is built before super.onCreate sets up the base activity.
		new PellatraRamPakLoaderModule(this, "angrywife.midi");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		PellatraSaveDataUtilityModule.getInstance().initialize(this);
		PellatraEmailUtilityModule.getInstance().initialize(this);
		PellatraFlurryModule.getInstance().initialize(this, "YOUR_FLURRY_API_KEY");
		PellatraInfinitGameModule.getInstance().initialize(this);
		// StringResolver needs this activity before any string is looked up by name.
		StringResolver.getInstance().setActivity(this);
		
		LicenseManager.getInstance().start(this, LICENSE_PUBLIC_KEY, SALT);
		// Ends setup by switching to the game view, so the main layout set above is replaced
		// within this same onCreate.
		exit();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
		//add anything that should happen when this activity restarts
		//from a stopped state
		PellatraFlurryModule.getInstance().startFlurrySession();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the session started in onStart.
		PellatraFlurryModule.getInstance().endFlurrySession();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LicenseManager.getInstance().stop();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		return LicenseManager.getInstance().createDialog(id);
	}
	
	/**
	 * True until exit() runs; while true, onKeyDown finishes the activity on any key.
	 */
	private boolean finishOnAnyKey = true;
	
	/**
	 * Overriding the keydown event to pre-empt the default android behaviour.
	 * Any key finishes the activity until the game view has been shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (!finishOnAnyKey){
			return super.onKeyDown(keyCode, event);
		} else {
			finish();
			return true;
		}
	}

	@Override
	public final void exit(){
		// Clearing the flag first returns key presses to the default handling before the game view
		// takes over.
		finishOnAnyKey = false;
		setContentView(glView);
		// Reports focus gained to the lifecycle module once the game view is in place.
		PellatraLifecycleModule.getInstance().onFocusChange(true);
	}
	
	private static final String LICENSE_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	static {
		// Loads the native library when the class is initialised, before onCreate runs.
		System.loadLibrary("angrywife");
	}
}
