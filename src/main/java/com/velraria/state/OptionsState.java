package com.velraria.state;

/**
 * An interactive state in which the user must choose one of a
 * collection of options to progress.
 * @see DeviceManager
 */
public abstract class OptionsState extends DeviceState {

    // The collection of options to choose from.
    private String[] options;

    // The state to transition to with advance().
    private DeviceState next;

    /**
     * Constructs a new state bound to the specified context.
     * @param context The DeviceManager to operate in.
     */
    OptionsState(DeviceManager context) {
        // Kind 1. Options stay null until a subclass sets them, usually in begin.
        super(1, context);
    }

    /** Transitions according to the option at the given index. */
    public abstract DeviceState choose(int selection);

    /** Sets the state to advance to without a choice. */
    final void setNext(DeviceState next) {
        this.next = next;
    }

    // Sets a collection of options for user interaction.
    final void setOptions(String[] selections) {
        // Stored, not copied, so getOptions returns the very array MenuState reuses and refills.
        options = selections;
    }

    /** Return the collection of user interface menu items. */
    public final String[] getOptions() {
        return options;
    }

    /** Advances to the state set with setNext. */
    public final DeviceState advance() {
        // next must be set and this state current, or transition throws.
        return getContext().transition(this, next);
    }

}
