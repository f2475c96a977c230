/*
 * Both callbacks are empty hooks, so an application that does not override them ignores controller
 * changes.
 */
package uk.co.pellatra.android;

import android.app.Application;

/**
 * The game's Application base. IxriliaInputManager tells it when the Ixrilia controller connects
 * and disconnects; a game overrides what it needs.
 */
public class PellatraApplication extends Application {
	public void onControllerConnected() {
	}

	public void onControllerDisconnected() {
	}
}
