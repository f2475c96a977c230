/*
 * Translates callbacks from the Ixrilia controller library into PellatraIxriliaEvent objects and
 * hands each one to PellatraInputModule.getInstance().ixriliaControllerEvent, tagged with the id
 * of the sending controller. Buttons map straight to press and release events. Joystick moves are
 * sent both as raw axis values and as digital direction presses and releases, derived from the
 * last axis values kept in this object. setApplication must run before startController and before
 * any connection callback, since both dereference the stored application. startController builds
 * the controller and its UI once and reuses them until releaseController drops the controller.
 */
package uk.co.pellatra.android;

import com.ixrilia.controller.Controller;
import com.ixrilia.zc.ui.android.ControllerAndroidUi;
import com.obdelia.sdk.event.AnalogEvent;
import com.obdelia.sdk.event.ButtonEvent;
import com.obdelia.sdk.event.ButtonListener;
import com.obdelia.sdk.event.ControllerEvent;
import com.obdelia.sdk.event.ControllerListener;
import com.obdelia.sdk.event.JoystickEvent;
import com.obdelia.sdk.event.JoystickListener;
import com.obdelia.sdk.event.ToggleEvent;
import com.velraria.state.DeviceState;

import java.io.IOException;

/**
 * Ixrilia input management class. Singleton. Receives events from the Ixrilia library and
 * passes them up to the pellatra input module.
 */
public final class IxriliaInputManager implements JoystickListener, ButtonListener, ControllerListener {

	/**
	 * Created lazily by startController and set back to null by releaseController, so a later
	 * start builds a fresh one and registers the listeners again.
	 */
	private Controller controller;
	/**
	 * Built alongside controller in startController; toggleUi does nothing while it is still null.
	 */
	private ControllerAndroidUi controllerUi;
	/**
	 * Used as the Android context for the controller UI and told about connects and disconnects,
	 * so it must be set before those paths run.
	 */
	private PellatraApplication app;
	private DeviceState connectionState;
	/**
	 * Set when the UI has been shown; resumeController only disconnects while this is false.
	 */
	private boolean uiShown;
	/**
	 * Set by startController and cleared when a controller connects; while set, toggleUi takes its
	 * first branch.
	 */
	private boolean uiRequested;
	private static IxriliaInputManager instance;
	/**
	 * Axis values from the previous joystick event, compared with the new ones to find threshold
	 * crossings; 0 lies inside plus or minus directionThreshold, so no direction counts as held at
	 * the start.
	 */
	private float lastJoyX;
	private float lastJoyY;
	/**
	 * Scaled axis value at which a direction counts as pressed, 60 here; presses test against plus
	 * and minus this value with both ends inclusive.
	 */
	private float directionThreshold;

	public IxriliaInputManager(){
		controller = null;
		controllerUi = null;
		connectionState = null;
		uiShown = false;
		uiRequested = false;
		lastJoyX = 0.f;
		lastJoyY = 0.f;
		directionThreshold = 60.f;
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static IxriliaInputManager getInstance() {
		if (instance==null) {
			instance = new IxriliaInputManager();
		}
		return instance;
	}

	/**
	 * Handle battery status events from the ixrilia.
	 */
	@Override
	public final void onAnalogEvent(AnalogEvent e){
		//Battery event, dispatch to the app
		PellatraIxriliaEvent event = new PellatraIxriliaEvent
			(PellatraIxriliaEvent.IXRILIA_BATTERY, e.getController().getId());
		// The battery level is taken from the analog event's axis value.
		event.BATTERY_LEVEL = e.getAxis();
		PellatraInputModule.getInstance().ixriliaControllerEvent(event);
	}

	/**
	 * Handle ixrilia button press events.
	 */
	@Override
	public final void onButtonDown(final ButtonEvent buttonEvent){
		// Game actions 1 to 4 map to up, down, left and right, and 5 to 8 map to buttons A to D;
		// each sends one event with BUTTON true, and any other action sends nothing.
		switch(buttonEvent.getGameAction()) {
			case 3:
				PellatraIxriliaEvent event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_LEFT, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 4:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_RIGHT, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 1:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_UP, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 2:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_DOWN, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 5:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_A, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 6:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_B, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 7:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_C, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 8:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_D, 
					 buttonEvent.getController().getId());
				event.BUTTON = true;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Handle ixrilia button release events.
	 */
	@Override
	public final void onButtonUp(final ButtonEvent buttonEvent){
		// Uses the same action mapping as onButtonDown but sends BUTTON false, so the input module
		// gets the matching release.
		switch(buttonEvent.getGameAction()) {
			case 3:
				PellatraIxriliaEvent event = 
					new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_LEFT, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 4:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_RIGHT, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 1:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_UP, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 2:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_JOYSTICK_DOWN, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 5:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_A, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 6:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_B, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 7:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_C, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			case 8:
				event = new PellatraIxriliaEvent
					(PellatraIxriliaEvent.IXRILIA_BUTTON_D, 
					 buttonEvent.getController().getId());
				event.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Handle ixrilia joystick motion events.
	 */
	@Override
	public final void onJoystickMoved(final JoystickEvent joystickEvent){
		// The raw scaled position is forwarded before any derived direction events.
		PellatraIxriliaEvent event = 
			new PellatraIxriliaEvent
			(PellatraIxriliaEvent.IXRILIA_JOYSTICK, joystickEvent.getController().getId());
		float x = joystickEvent.getScaledX();
		float y = joystickEvent.getScaledY();
		event.JOYSTICK_X = x;
		event.JOYSTICK_Y = y;
		PellatraInputModule.getInstance().ixriliaControllerEvent(event);

		//Joysticks are annoying. We need a threshold: it's more of a stick now
		if (x != lastJoyX){
			// dirGained stays -1 when the move crosses no threshold, for example from 10 to 30,
			// and then no direction event is sent.
			int dirGained = -1;
			boolean pressed = false;
			// Press tests come before release tests. With threshold 60, lastJoyX 10 and x -70 pass
			// the first test and send LEFT pressed; lastJoyX -70 and x -30 fail both press tests
			// and send LEFT released.
			if(lastJoyX > -directionThreshold && x <= -directionThreshold){
				//LEFT pressed
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_LEFT;
				pressed = true;
			} else if(lastJoyX < directionThreshold && x >= directionThreshold){
				//RIGHT pressed
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_RIGHT;
				pressed = true;
			} else if(lastJoyX <= -directionThreshold && x > -directionThreshold){
				//LEFT released
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_LEFT;
				pressed = false;
			} else if(lastJoyX >= directionThreshold && x < directionThreshold){
				//RIGHT released
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_RIGHT;
				pressed = false;
			}
			// For a press this is only true when the previous value sat past the threshold on the
			// other side: lastJoyX 80 and x -75 send RIGHT released here, then LEFT pressed below.
			if (pressed && (lastJoyX <= -directionThreshold || lastJoyX >= directionThreshold)) {
				//the stick went straight across: release the opposite direction first
				PellatraIxriliaEvent e = new PellatraIxriliaEvent(dirGained == PellatraIxriliaEvent.IXRILIA_JOYSTICK_LEFT ?
					PellatraIxriliaEvent.IXRILIA_JOYSTICK_RIGHT : PellatraIxriliaEvent.IXRILIA_JOYSTICK_LEFT, joystickEvent.getController().getId());
				e.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(e);
			}
			// Sends the press or release chosen above, after any release of the opposite
			// direction.
			if (dirGained != -1) {
				PellatraIxriliaEvent e = new PellatraIxriliaEvent(dirGained, joystickEvent.getController().getId());
				e.BUTTON = pressed;
				PellatraInputModule.getInstance().ixriliaControllerEvent(e);
			}
		}
		if (y != lastJoyY){
			int dirGained = -1;
			boolean pressed = false;
			// The Y axis uses the same scheme, with positive values as DOWN and negative values as
			// UP: lastJoyY 0 and y 65 send DOWN pressed.
			if(lastJoyY < directionThreshold && y >= directionThreshold){
				//DOWN pressed
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_DOWN;
				pressed = true;
			} else if(lastJoyY > -directionThreshold && y <= -directionThreshold){
				//UP pressed
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_UP;
				pressed = true;
			} else if(lastJoyY >= directionThreshold && y < directionThreshold){
				//DOWN released
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_DOWN;
				pressed = false;
			} else if(lastJoyY <= -directionThreshold && y > -directionThreshold){
				//UP released
				dirGained = PellatraIxriliaEvent.IXRILIA_JOYSTICK_UP;
				pressed = false;
			} 

			// For example lastJoyY -80 and y 70 release UP here before DOWN is pressed below.
			if (pressed && (lastJoyY <= -directionThreshold || lastJoyY >= directionThreshold)) {
				//the stick went straight across: release the opposite direction first
				PellatraIxriliaEvent e = new PellatraIxriliaEvent(dirGained == PellatraIxriliaEvent.IXRILIA_JOYSTICK_DOWN ?
					PellatraIxriliaEvent.IXRILIA_JOYSTICK_UP : PellatraIxriliaEvent.IXRILIA_JOYSTICK_DOWN, joystickEvent.getController().getId());
				e.BUTTON = false;
				PellatraInputModule.getInstance().ixriliaControllerEvent(e);
			}
			if (dirGained != -1) {
				PellatraIxriliaEvent e = new PellatraIxriliaEvent(dirGained, joystickEvent.getController().getId());
				e.BUTTON = pressed;
				PellatraInputModule.getInstance().ixriliaControllerEvent(e);
			}
		}

		//don't forget to update the current status!
		lastJoyX = x;
		lastJoyY = y;
	}

	@Override
	public final void onToggleEvent(final ToggleEvent toggleEvent){
		//Toggle event indicates a disconnection
		PellatraIxriliaEvent event = 
			new PellatraIxriliaEvent
			(PellatraIxriliaEvent.IXRILIA_DISCONNECT, toggleEvent.getController().getId());
		event.IS_CONNECTED = false;
		// A toggle state of false marks the disconnect as expected, and true marks it as
		// unexpected.
		event.EXPECTED_DISCONNECT = !toggleEvent.getState();
		PellatraInputModule.getInstance().ixriliaControllerEvent(event);
		// Runs after the input module has the event; app must already be set by setApplication.
		app.onControllerDisconnected();
	}

	@Override
	public final void onControllerEvent(final ControllerEvent e){
		//Controller event indicates an (expected?) connection
		PellatraIxriliaEvent event = 
			new PellatraIxriliaEvent
			(PellatraIxriliaEvent.IXRILIA_DISCONNECT, e.getController().getId());
		// The event type is IXRILIA_DISCONNECT here as well, so receivers must read IS_CONNECTED
		// to tell a connection from a disconnection.
		event.IS_CONNECTED = true;
		event.EXPECTED_DISCONNECT = false;
		PellatraInputModule.getInstance().ixriliaControllerEvent(event);
		app.onControllerConnected();
		// With the request cleared, a later toggleUi shows the UI whenever uiShown is false.
		uiRequested = false;
	}
	
	/**
	 * Call before startController, which passes app to the UI constructor, and before connection
	 * events arrive.
	 */
	public final void setApplication(PellatraApplication app) {
		this.app = app;
	}

	/**
	 * Call to start the ixrilia controller and show its UI.
	 */
	public final void startController(){
		// Set before the UI is built, so toggleUi takes its first branch until a controller
		// connects.
		uiRequested = true;
		// Listeners and UI are set up once per controller; a repeat call only shows the existing
		// UI again.
		if (controller == null) {
			controller = new Controller();
			controller.addControllerListener(this);
			controller.addButtonListener(this);
			controller.addJoystickListener(this);
			controllerUi = new ControllerAndroidUi(app, controller);
		}
		controllerUi.show();
		uiShown = true;
	}

	/**
	 * Shows or hides the ixrilia UI.
	 */
	public final void toggleUi(){
		// Before startController has created the UI there is nothing to show or hide.
		if (controllerUi == null) {
			return;
		}
		// While the UI is marked shown or a start is still pending, this only clears uiShown;
		// otherwise it shows the existing UI and marks it shown.
		if (uiShown || uiRequested) {
			//hide!
			uiShown = false;
		} else {
			//show!
			controllerUi.show();
			uiShown = true;
		}
	}

	public final void resumeController(){
		// Disconnects only when the UI is not marked shown and a controller exists; any exception
		// is swallowed and controller is kept, so startController reuses it.
		if (!uiShown){
			if (controller != null){
				try {
					controller.disconnect();
				} catch(Exception e) {
					// failures are ignored
				}
			}
		}
	}

	public final void releaseController(){
		// The controller is dropped even if disconnect throws IOException, so the next
		// startController creates a new one and registers the listeners again.
		if (controller != null) {
			try {
				controller.disconnect();
			} catch(IOException exc){} //ok if it didn't work.
			controller = null;
		}
		uiShown = false;
	}
}
