/*
 * Ties a controller to the screen that manages it. The constructor gets a DeviceManager for the
 * controller, and show records this object in a static field before starting ControllerActivity,
 * which reads the manager from there.
 */
package com.ixrilia.zc.ui.android;

import android.app.Application;
import android.content.Intent;

import com.ixrilia.controller.Controller;
import com.velraria.state.DeviceManager;

/**
 * The user interface of one controller: show() shows its DeviceManager in a ControllerActivity,
 * where the user finds, connects and disconnects the controller.
 */
public final class ControllerAndroidUi {

    /** The UI that was shown last; its ControllerActivity shows this one's manager. */
    static ControllerAndroidUi shown;

    final DeviceManager manager;

    private final Application application;

    public ControllerAndroidUi(final Application application, final Controller controller) {

        this.application = application;
        // This app hands in no pool of known devices.
        manager = DeviceManager.getInstance(controller, null);
    }

    /**
     * Shows the UI.
     */
    public final void show() {

        shown = this;
        // The new-task flag is required because an Application, not an Activity, starts the
        // activity.
        application.startActivity(new Intent(application, ControllerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
