package com.velraria.state;

/**
 * A transitional state that has a name to present to the user and
 * notifies a listener of name changes and when it is ready to move on.
 * @see DeviceManager
 */
public abstract class NotifyingState extends DeviceState {

    // Whether the work of this state is done.
    private volatile boolean ready;

    // The state to transition to with succeed().
    private DeviceState onSuccess;

    // The state to transition to with fail() once ready.
    private DeviceState onFailure;

    // The label that describes this state to the user.
    private volatile String name;

    // Lock guarding the listener, name and ready flag.
    private final Object lock = new Object();

    // The only listener that may be notified.
    private volatile DeviceListener listener;

    NotifyingState(DeviceManager context) {
        // Kind 2. Starts not ready, with no name and no targets.
        super(2, context);
    }

    /*
     * Attaches the specified listener to this state, immediately
     * notifying it of the current name and ready state.
     */
    public final void setListener(DeviceListener setListener) {
        // The UI attaches listeners while the worker calls setReady. Both hold lock, so the
        // listener gets the current name and ready flag and cannot miss onReady. Callbacks run
        // under the lock and must not wait on the worker.
        synchronized (lock) {
            listener = setListener;
            if (listener != null) {
                listener.onNameChanged(name);
                if (ready) {
                    listener.onReady();
                }
            }
        }
    }

    // Sets the ready flag.
    final void setReady(boolean ok) {
        synchronized (lock) {
            ready = ok;
            // Only true notifies; clearing ready is silent.
            if ((listener != null) && ok) {
                listener.onReady();
            }
        }
    }

    // Sets the state used by succeed().
    final void setOnSuccess(DeviceState advance) {
        onSuccess = advance;
    }

    // Set the display name of this state.
    void setName(String name) {
        synchronized (lock) {
            this.name = name;
            if (listener != null) {
                listener.onNameChanged(name);
            }
        }
    }

    // Sets the state used by fail().
    final void setOnFailure(DeviceState advance) {
        onFailure = advance;
    }

    /**
     * Return the display name of the state for user-facing displays.
     */
    public final String getName() {
        return name;
    }

    /**
     * Determines if the success path has been defined.
     */
    public final boolean hasSuccess() {
        return onSuccess != null;
    }

    /**
     * Transitions to the designated success target state.
     */
    public final DeviceState succeed() {
        synchronized (lock) {
            if (!hasSuccess()) {
                throw new IllegalStateException();
            } else {
                // Detaching first stops callbacks from this reused object. setListener takes the
                // same lock again, which Java allows for the thread that owns it.
                setListener(null);
                return getContext().transition(this, onSuccess);
            }
        }
    }

    /**
     * Transitions to the state set with setOnFailure once this state is ready,
     * detaching any registered DeviceListener.
     * @see DeviceListener
     */
    public final DeviceState fail() {
        synchronized (lock) {
            // Before ready, run() may still change onFailure, so its target is fixed only once the
            // work is done.
            if (!ready) {
                // Only allowed once the work is done.
                throw new IllegalStateException();
            } else {
                setListener(null);
                return getContext().transition(this, onFailure);
            }
        }
    }

}
