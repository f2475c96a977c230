/*
 * The ListActivity counterpart of IxriliaActivity, sending each key event to the same shared
 * KeyEventDispatcher before any list handling.
 */
package com.ixrilia.controller;

import android.app.ListActivity;
import android.view.KeyEvent;

import com.obdelia.sdk.input.KeyEventDispatcher;

/**
 * Base {@link ListActivity} that offers every key event to the shared
 * {@link KeyEventDispatcher} before the default handling of
 * {@link android.app.Activity#dispatchKeyEvent(KeyEvent)}.
 *
 * @see ListActivity
 * @see android.app.Activity#dispatchKeyEvent(KeyEvent)
 */
public class IxriliaListActivity
        extends ListActivity {

    @SuppressWarnings("unused")
    private static final String TAG = IxriliaListActivity.class.getSimpleName();

    private static final KeyEventDispatcher dispatcher = KeyEventDispatcher.getInstance();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        // Only an event the dispatcher doesn't handle reaches the superclass; a consumed key never
        // reaches the list.
        if (dispatcher.dispatchKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
