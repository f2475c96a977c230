/*
 * A plain carrier: the constructor fixes TYPE and CONTROLLER_ID, and the producer fills in the
 * public mutable fields the type calls for, leaving the others at their Java defaults of false and
 * 0.
 */
package uk.co.pellatra.android;

/**
 * One Ixrilia controller event for the engine (PellatraInputModule.ixriliaControllerEvent): its
 * type, the controller it comes from, and the fields its type sets.
 */
public final class PellatraIxriliaEvent {
	/**
	 * Types 0 to 7 are press or release events, read through BUTTON.
	 */
	public static final int IXRILIA_BUTTON_A = 0;
	public static final int IXRILIA_BUTTON_B = 1;
	public static final int IXRILIA_BUTTON_C = 2;
	public static final int IXRILIA_BUTTON_D = 3;
	public static final int IXRILIA_JOYSTICK_UP = 4;
	public static final int IXRILIA_JOYSTICK_DOWN = 5;
	public static final int IXRILIA_JOYSTICK_LEFT = 6;
	public static final int IXRILIA_JOYSTICK_RIGHT = 7;
	/** A joystick move: JOYSTICK_X, JOYSTICK_Y in -100..100. */
	public static final int IXRILIA_JOYSTICK = 8;
	/** BATTERY_LEVEL. */
	public static final int IXRILIA_BATTERY = 9;
	/** A connection change: IS_CONNECTED, EXPECTED_DISCONNECT. */
	public static final int IXRILIA_DISCONNECT = 10;

	/**
	 * One of the IXRILIA_ constants above, from 0 to 10.
	 */
	public final int TYPE;
	public final int CONTROLLER_ID;
	/** Pressed (true) or released, for the buttons and joystick directions. */
	public boolean BUTTON;
	/**
	 * Meaningful only for IXRILIA_JOYSTICK; other types leave both axes at 0.
	 */
	public float JOYSTICK_X;
	public float JOYSTICK_Y;
	/**
	 * Set only for IXRILIA_BATTERY.
	 */
	public int BATTERY_LEVEL;
	/**
	 * This flag and EXPECTED_DISCONNECT are set only for IXRILIA_DISCONNECT.
	 */
	public boolean IS_CONNECTED;
	public boolean EXPECTED_DISCONNECT;

	public PellatraIxriliaEvent(int type, int controllerId) {
		TYPE = type;
		CONTROLLER_ID = controllerId;
	}
}
