package com.velraria.state;

/**
 * A state that is designed to display a text message, then transition
 * to some other state.
 * @see DeviceManager
 */
public final class MessageState extends DeviceState {

    /**
     * Display mode: 0 for notices, 1 for errors.
     */
    private int type;

    // The user-facing text of this state.
    private String label;

    /**
     * The delay, in milliseconds, for which to leave a Message State on the screen for
     * before advancing to the next state.
     */
    private long delay = 2000L;

    /**
     * The state to advance to when this state finishes displaying the messages.
     */
    private DeviceState next;

    /**
     * Constructs a new state bound to the specified context.
     * @param context The DeviceManager to operate in.
     */
    MessageState(DeviceManager context) {
        // Kind 3. Each message is normally built fresh by the manager, not cached.
        super(3, context);
    }

    /**
     * Set the mode that this state will render as.
     * @param type 0 for notices, 1 for errors.
     */
    final void setType(int type) {
        this.type = type;
    }

    /**
     * Set the delay in milliseconds for which the message state will be displayed
     * before transitioning to its assigned `next` state; -1 means indefinitely.
     */
    final void setDelay(long delay) {
        // -1 means show indefinitely; no other value is checked here.
        this.delay = delay;
    }

    /**
     * Sets the state to advance to when this state finishes displaying the messages.
     */
    final void setNext(DeviceState next) {
        // Messages can chain by pointing next at another message, as the connected notice does
        // with its reminder.
        this.next = next;
    }

    /**
     * Set the user-facing text of this state.
     */
    final void setLabel(String label) {
        this.label = label;
    }

    /** Returns the user-facing text of this state. */
    public final String getLabel() {
        return label;
    }

    /** Transitions to the designated target state.*/
    public final DeviceState advance() {
        // Valid only while this message is current, or transition throws; a null next throws when
        // its begin is called.
        return getContext().transition(this, next);
    }

    /**
     * The delay, in milliseconds, for which to leave a Message State
     * on the screen for before advancing to the next state.
     * A value of -1 denotes an indefinite delay, which can only be
     * stopped by going to a new state.
     */
    public final long getDelay() {
        return delay;
    }
}
