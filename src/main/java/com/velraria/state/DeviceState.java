package com.velraria.state;

/**
 * The base class for all DeviceManager states.
 * Each state is associated with a DeviceManager context,
 * has a constant kind and may carry a message.
 * @see DeviceManager
 */
public abstract class DeviceState {

    private String message = null;

    /**
     * Set once by each subclass constructor: IdleState 0, OptionsState 1, NotifyingState 2,
     * MessageState 3.
     */
    private int kind;

    private DeviceManager context;

    /**
     * Package-private, so only this package defines states; the context is kept for the whole life
     * of the state.
     */
    DeviceState(int kind, DeviceManager context) {
        this.kind = kind;
        this.context = context;
    }

    /** 
     *  Get the integer type of this class: 0 for IdleState, 1 for OptionsState,
     *  2 for NotifyingState, 3 for MessageState.
     *
     *  @see IdleState
     *  @see OptionsState
     *  @see NotifyingState
     *  @see MessageState
     */
    public final int getKind() {
        return kind;
    }

    /** Set the message of this state.*/
    final void setMessage(String message) {
        this.message = message;
    }

    /** Get the message of this state.*/
    public final String getMessage() {
        return message;
    }

    /** Get the context.*/
    final DeviceManager getContext() {
        return context;
    }

    /**
     * Called by the DeviceManager when this state is made the current state.
     * @see DeviceManager
     */
    void begin() {
    }

}
