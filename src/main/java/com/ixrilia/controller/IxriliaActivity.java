/*
 * Gives activities that extend it one hook that sends each key event first to the shared
 * KeyEventDispatcher, the same instance whose listener list connected gamepads join.
 */
package com.ixrilia.controller;

import android.app.Activity;
import android.view.KeyEvent;

import com.obdelia.sdk.input.KeyEventDispatcher;

import java.util.logging.Logger;

/**
 * Base {@link Activity} that offers every key event to the shared
 * {@link KeyEventDispatcher} before the default handling.
 *
 * @see Activity
 * @see android.app.Activity#dispatchKeyEvent(KeyEvent)
 */
public class IxriliaActivity
        extends Activity {

    private static final String TAG = IxriliaActivity.class.getSimpleName();

    private static final Logger LOG = Logger.getLogger(TAG);

    static {
        LOG.setParent(Logger.getLogger("global"));
        // A null level makes the logger inherit the global logger's level.
        LOG.setLevel(null);
    }

    private static final KeyEventDispatcher dispatcher = KeyEventDispatcher.getInstance();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        // A true result consumes the event, so the superclass and the views beneath it never see
        // it.
        if (dispatcher.dispatchKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
