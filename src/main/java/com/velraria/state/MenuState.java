package com.velraria.state;

import com.obdelia.sdk.text.LocalizedStrings;
import com.ixrilia.controller.Connection;

import java.util.Vector;

/**
 * State that presents a list of options: the connected menu (mode 0),
 * the main prompt (mode 1), found devices (mode 2) or known devices (mode 3).
 * @see DeviceManager
 */
final class MenuState extends OptionsState {

    // The mode of this state to compile information from the context.
    private int mode;

    // Set while the reconnect option is offered.
    private boolean reconnectOffered = false;

    // Set while the known-devices option is offered.
    private boolean knownDevicesOffered = false;

    /**
     * Constructs a new state bound to the specified context.
     * @param context The DeviceManager to operate in.
     */
    protected MenuState(DeviceManager context, int mode) {
        // Modes 0 and 1 advance to idle, and modes 2 and 3 to the main prompt. Asking for the
        // prompt here does not recurse, because the prompt's own constructor only asks for idle.
        super(context);
        this.mode = mode;
        switch (this.mode) {

            case 1:
                setNext(getContext().getIdleState());
                break;
            case 0:
                setNext(getContext().getIdleState());
                break;
            case 2:
                setDefaultNext();
                break;
            case 3:
                setDefaultNext();
                break;
            default:
                throw new IllegalStateException();

        }
    }

    // Sets the core library as enabled or disabled for connecting.
    private DeviceState transitionTo(boolean enable, DeviceState target) {
        // The setting changes at once; the returned dialog only reports it and then goes to
        // target.
        getContext().setEnabled(enable);
        return getContext().wrapNotice(enable, target);
    }

    // Attempts to connect to the chosen device.
    private DeviceState chooseDevice(int selection) {
        Vector devices = getDevices();
        // The selection indexes the vector read just now, and must lie in 0 to size-1; an empty
        // vector rejects every index.
        if ((selection < 0) || (selection > devices.size() - 1)) {
            throw new IllegalArgumentException();
        }
        Connection result = (Connection) devices.elementAt(selection);
        if (result == null) {
            // Unrecognized option.
            throw new IllegalArgumentException();
        } else {
            // Transition to connecting.
            DeviceState target = getContext().connectTo(result, this);
            // On failure the connect attempt comes back to this same list.
            return getContext().transition(this, target);
        }
    }

    // Returns to the main prompt.
    private void setDefaultNext() {
        setNext(getContext().getPromptState());
    }

    // Loads a collection of device names for the list modes.
    private void loadDeviceOptions() {

        setMessage(LocalizedStrings.getInstance().getString(0));

        Vector devices = getDevices();
        // One label per device in vector order, so option i is element i in chooseDevice.
        String names[] = new String[devices.size()];
        for (int index = 0; index < names.length; index++) {
            names[index] = ((Connection) devices.elementAt(index)).getName();
        }

        setOptions(names);

    }

    // Return the devices depending on the mode.
    private Vector getDevices() {
        Vector devices = null;
        switch (mode) {
            case 2:
                devices = getContext().getScanner().getDevices();
                break;
            case 3:
                devices = getContext().getDevices();
                break;
            default:
                throw new IllegalStateException();
        }
        return devices;
    }

    /**
     *  Transitions according to the option at the given index.
     */
    @Override
    public final DeviceState choose(int selection) {
        // Modes 0 and 1 match the chosen label text rather than its index, so the option order can
        // change without breaking choice.
        DeviceState result = null;
        switch (mode) {
            case 0: {
                String options[] = getOptions();
                if ((selection < 0) || (selection > options.length - 1)) {
                    throw new IllegalArgumentException();
                }

                String choice = getOptions()[selection];
                if (choice.equals(LocalizedStrings.getInstance().getString(4))) {
                    result = getContext().getDisconnectState();
                } else if (choice.equals(LocalizedStrings.getInstance().getString(20))) {
                    result = transitionTo(false, getContext().getConnectedState());
                } else if (choice.equals(LocalizedStrings.getInstance().getString(19))) {
                    result = transitionTo(true, getContext().getConnectedState());
                } else {
                    // Unrecognized option.
                    throw new IllegalArgumentException();
                }
                // Transition to the selected state.
                result = getContext().transition(this, result);
                break;
            }

            case 1: {
                String options[] = getOptions();
                if ((selection < 0) || (selection > options.length - 1)) {
                    throw new IllegalArgumentException();
                }
                String choice = getOptions()[selection];
                // Each label also needs the flag or condition under which begin offered it;
                // without it the chain falls through to the final throw.
                if (choice.equals(LocalizedStrings.getInstance().getString(1)) && reconnectOffered) {
                    result = getContext().connectNow();
                } else if (choice.equals(LocalizedStrings.getInstance().getString(24)) && getContext().hasPending()) {
                    // connect to the pending device
                    result = getContext().connectTo(getContext().getPendingDevice(), getContext().getPromptState());
                } else if (choice.equals(LocalizedStrings.getInstance().getString(2)) && knownDevicesOffered) {
                    result = getContext().getKnownDevicesState();
                } else if (choice.equals(LocalizedStrings.getInstance().getString(3))) {
                    result = getContext().getSearchState();
                } else if (choice.equals(LocalizedStrings.getInstance().getString(20))) {
                    result = transitionTo(false, getContext().getPromptState());
                } else if (choice.equals(LocalizedStrings.getInstance().getString(19))) {
                    result = transitionTo(true, getContext().getPromptState());
                } else {
                    // Unrecognized option.
                    throw new IllegalArgumentException();
                }
                // Transition to the selected state.
                result = getContext().transition(this, result);
                break;
            }

            case 2: // selecting from a list of found devices
            {
                result = chooseDevice(selection);
                break;
            }

            case 3: // selecting from a list of known devices
            {
                result = chooseDevice(selection);
                break;
            }

            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Based on the state of the world, sets the message and option strings
     * that describe possible transitions from this state.
     */
    @Override
    protected final void begin() {

        switch (mode) {

            case 0: {

                setMessage(LocalizedStrings.getInstance().getString(0));

                // Reuses an existing array if the correct size.
                String options[] = getOptions();
                // getOptions returns the stored array itself, so refilling it in place changes
                // what any earlier caller holds.
                if ((options == null) || (options.length != 2)) {
                    options = new String[2];
                }

                options[0] = LocalizedStrings.getInstance().getString(4);

                // Determines the transition to/from the no-connect state.
                if (getContext().isConnectable()) {
                    options[1] = LocalizedStrings.getInstance().getString(20);
                } else {
                    options[1] = LocalizedStrings.getInstance().getString(19);
                }

                setOptions(options);

                break;
            }

            case 1: {

                setMessage(LocalizedStrings.getInstance().getString(0));

                reconnectOffered = false;
                knownDevicesOffered = false;

                // Index of the next free slot in options.
                int n = 0;

                // Determines how many options to offer.
                int size;

                // Slot count: 3 with a pending or last device (that option, search, toggle), else
                // 2, plus one for known devices. With no pending device, a last device and known
                // devices, size is 4.
                if (getContext().hasPending()) {
                    // For connecting to the pending device.
                    size = 3;
                } else {
                    if (getContext().hasLastDevice()) {
                        // User may reconnect to the last device.
                        reconnectOffered = true;
                        size = 3;
                    } else {
                        // The user has had no known connections this session.
                        size = 2;
                    }
                }

                // User may choose from the known devices.
                if (getContext().hasDevices()) {
                    knownDevicesOffered = true;
                    size++;
                }

                // Reuses an existing array if the correct size.
                String options[] = getOptions();
                if ((options == null) || (options.length != size)) {
                    options = new String[size];
                }

                // Determines what is presented as option one.
                if (getContext().hasPending()) {
                    options[0] = LocalizedStrings.getInstance().getString(24);
                    n = 1;
                } else {
                    if (reconnectOffered) {
                        options[0] = LocalizedStrings.getInstance().getString(1);
                        n = 1;
                    }
                }

                if (knownDevicesOffered) {
                    options[n++] = LocalizedStrings.getInstance().getString(2);
                }

                // The search option is always offered.
                options[n++] = LocalizedStrings.getInstance().getString(3);

                // Determines the transition to/from the no-connect state.
                if (getContext().isConnectable()) {
                    // This fills the last slot, so n must equal size-1 here; any change to the
                    // size rules must keep the two in step.
                    options[n] = LocalizedStrings.getInstance().getString(20);
                } else {
                    options[n] = LocalizedStrings.getInstance().getString(19);
                }

                setOptions(options);
                break;

            }

            case 2: {

                // The list is rebuilt on every visit, so a new search result shows without
                // creating a new state.
                loadDeviceOptions();

                break;

            }

            case 3: {

                loadDeviceOptions();
                break;
            }

            default:
                throw new IllegalStateException();
        }
    }

}
