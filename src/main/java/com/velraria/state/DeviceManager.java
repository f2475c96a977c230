package com.velraria.state;

import com.obdelia.sdk.text.LocalizedStrings;
import com.ixrilia.controller.Controller;
import com.ixrilia.controller.Connection;
import com.ixrilia.controller.ConnectionPool;
import com.ixrilia.controller.DeviceFactoryLocator;
import com.ixrilia.controller.DeviceScanner;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * The Device Manager controls the connection, device selection, search,
 * and disconnect operations for the user-facing source code.
 * It keeps a hashtable of instantiated DeviceManagers, one per controller.
 * It also provides a simple question/options interface to the state of
 * interaction.
 * The Device Manager manages state through a collection of individual states.
 */
public final class DeviceManager {

    // Subsequent calls may be invoked to retrieve the same DeviceManager.
    private static Hashtable instances = new Hashtable(1);

    // The device scanner, created on first use.
    private DeviceScanner scanner;

    // The current steady or transitional state.
    private DeviceState current;

    // The idle state.
    private IdleState idleState;

    // The main prompt state.
    private MenuState promptState;

    // The menu shown while connected.
    private MenuState connectedState;

    // The list of known devices.
    private MenuState knownDevicesState;

    // The state that searches for devices.
    private ThreadedState searchState;

    // The state that cancels a running search.
    private ThreadedState cancelSearchState;

    // The state entered once a search for devices
    // has returned a non-empty vector.
    private MenuState listState;

    // The state that disconnects from the current device.
    private ThreadedState disconnectState;

    // The state that connects to a device.
    private ThreadedState connectSpinState;

    // The core is considered ready to proceed.
    private boolean ready = true;

    // The device to connect or being connected to.
    private Connection pendingDevice = null;

    // Whether connections are permitted when there is no pool.
    private boolean notifyEnabled = true;

    // The last device connected to when there is no pool.
    private Connection lastDevice = null;

    // Set when connections were enabled for a newly selected device.
    private boolean reconnecting = false;

    // The controller this manager is bound to.
    private Controller controller;

    // A pool of associated devices, may be null.
    private ConnectionPool pool;

    // Constructs a manager bound to a controller and a device pool.
    private DeviceManager(Controller controller, ConnectionPool pool) {
        this.controller = controller;
        this.pool = pool;
        // Works because current is still null; this makes the idle state current and runs its
        // begin.
        transition(null, getIdleState());
    }

    // Create a one-shot message dialog.
    private DeviceState createDialog(String title, DeviceState target) {
        // Delay -1 keeps the dialog up until advance() is called; type 0 renders it as a notice.
        MessageState dialog = new MessageState(this);
        dialog.setDelay(-1L);
        dialog.setType(0);
        dialog.setMessage(LocalizedStrings.getInstance().getString(0));
        dialog.setLabel(title);
        dialog.setNext(target);
        return dialog;
    }

    /**
     * Returns the manager for the given controller, creating it on first use.
     * @param controller The controller that is being bound to.
     * @param pool The pool that holds known devices.
     */
    public static DeviceManager getInstance(Controller controller, ConnectionPool pool) {
        // Keyed by controller alone; a later call with another pool gets the existing manager
        // and keeps its original pool.
        DeviceManager manager = (DeviceManager) instances.get(controller);
        if (manager == null) {
            manager = new DeviceManager(controller, pool);
            instances.put(controller, manager);
        }
        return manager;
    }

    /**
     * Only the current state may leave: any other source throws IllegalStateException, so a stale
     * state object cannot move the machine. begin() runs before current changes, so inside begin
     * getCurrent still returns the source, and if begin throws, current is left as it was.
     */
    final DeviceState transition(DeviceState source, DeviceState destination) {
        if (source != current) {
            throw new IllegalStateException();
        } else {
            destination.begin();
            return current = destination;
        }
    }

    // Returns the state for connecting to the specified device,
    // returning to the given state in case of an error.
    final DeviceState connectTo(Connection device, DeviceState retry) {
        // One connect state is reused; each call overwrites its target and retry state, so the
        // latest call wins.
        if (connectSpinState == null) {
            connectSpinState = new ThreadedState(this, 1);
        }
        connectSpinState.setPreviousState(retry);
        connectSpinState.setConnection(device);
        return connectSpinState;
    }

    // Convenience factory-style method for generating error message states
    // that return to a given state.
    final DeviceState errorStateFrom(Throwable t, DeviceState source) {
        // Builds a new message on every call. Only SecurityException picks the first text; null or
        // any other throwable gets the generic one.
        MessageState msg = new MessageState(this);
        msg.setDelay(-1L);
        msg.setType(1);
        msg.setMessage(LocalizedStrings.getInstance().getString(0));
        msg.setNext(source);
        String failedStr = null;
        if (t instanceof SecurityException) {
            failedStr = LocalizedStrings.getInstance().getString(27);
        } else {
            failedStr = LocalizedStrings.getInstance().getString(12);
        }
        msg.setLabel(failedStr);
        return msg;
    }

    // Convenience factory-style method for generating error message states
    // that return to the main prompt.
    final DeviceState errorState(Throwable t) {
        // Same pattern as errorStateFrom, but always returns to the main prompt and uses its own
        // pair of texts.
        MessageState msg = new MessageState(this);
        msg.setDelay(-1L);
        msg.setType(1);
        msg.setMessage(LocalizedStrings.getInstance().getString(0));
        msg.setNext(getPromptState());
        String failedStr = null;
        if (t instanceof SecurityException) {
            failedStr = LocalizedStrings.getInstance().getString(26);
        } else {
            failedStr = LocalizedStrings.getInstance().getString(25);
        }
        msg.setLabel(failedStr);
        return msg;
    }

    // Convenience factory-style method for generating enable/disable dialogs
    // that return to the designated state.
    final DeviceState wrapNotice(boolean enable, DeviceState target) {
        // The dialog text follows the requested setting; target is where the dialog advances.
        return enable ? createDialog(LocalizedStrings.getInstance().getString(21), target) : createDialog(LocalizedStrings.getInstance().getString(22), target);
    }

    // Register a connection to attempt.
    final void setPendingDevice(Connection device) {
        this.pendingDevice = device;
    }

    /**
     * Set the passive state of permitting connections to be made to devices.
     */
    public final void setEnabled(boolean enable) {
        // With a pool the setting is delegated to it; notifyEnabled applies only when pool is
        // null.
        if (pool != null) {
            pool.setEnabled(enable);
        } else {
            notifyEnabled = enable;
        }
    }

    // Indicate that the device is available to take additional actions.
    final boolean isReady() {
        return ready;
    }

    // Marks the core as ready and clears the pending device.
    final void reset() {
        // Called from IdleState.step, so a pending device lasts only until the machine next passes
        // through idle.
        ready = true;
        pendingDevice = null;
    }

    // Records a successfully connected device; enables connections
    // if it differs from the previous one.
    final void onDeviceSelected(Connection device) {
        // Stores the new device and keeps the old one for comparison.
        Connection last = null;
        if (pool != null) {
            last = pool.getConnection(this.controller.getId());
            pool.setConnection(this.controller.getId(), device);
        } else {
            last = lastDevice;
            lastDevice = device;
        }
        // Cleared on every selection, so reconnectNotice adds its reminder only for the selection
        // that turned connections on.
        reconnecting = false;
        if (!isConnectable()) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                // Connections are switched on only while they are off and the device differs from
                // the previous one, comparing addresses ignoring case. A first selection (last is null)
                // also switches them on.
                if ((last == null) || (!last.getAddress().equalsIgnoreCase(device.getAddress()))) {
                    setEnabled(true);
                    reconnecting = true;
                }
            } catch (IOException ioex) {
                // Ignored.
            }
        }
    }

    /** Return whether or not a device is attempting to be connected to. */
    final boolean hasPending() {
        return pendingDevice != null;
    }

    /** Return the current device being attempted to be connected to.*/
    final Connection getPendingDevice() {
        return pendingDevice;
    }

    // Return the bound controller.
    final Controller getController() {
        return controller;
    }

    // Provides the device scanner.
    final DeviceScanner getScanner() {
        if (scanner == null) {
            // Created on first use and then shared by the search, cancel and found-devices states.
            scanner = DeviceFactoryLocator.getScanner();
        }
        return scanner;
    }

    // Return the current state.
    public final DeviceState getCurrent() {
        return current;
    }

    /**
     *  Return the passive state of whether a manager is permitting connections
     *  to be made to devices.
     */
    public final boolean isConnectable() {
        // The pool takes precedence here and in getLastDevice; the local fields matter only when
        // there is no pool.
        return (pool != null) ? pool.isActive() : notifyEnabled;
    }

    // Return the last device connected to.
    final Connection getLastDevice() {
        return (pool != null) ? pool.getConnection(controller.getId()) : lastDevice;
    }

    // Flag for determining if state should display re-connect option.
    final boolean hasLastDevice() {
        return getLastDevice() != null;
    }

    // Return the collection of known devices from the pool.
    final Vector getDevices() {
        // Without a pool there is no known-device list, so hasDevices is then false.
        return (pool != null) ? pool.getConnections() : null;
    }

    // Flag for determining if state should display interactive options
    // for different devices.
    final boolean hasDevices() {
        Vector devices = getDevices();
        return (devices != null) && (devices.size() > 0);
    }

    /**
     * Each state getter creates its state once and returns the same object afterwards, so a
     * state's fields carry over between visits.
     */
    final DeviceState getIdleState() {
        if (idleState == null) {
            idleState = new IdleState(this);
        }
        return idleState;
    }

    final DeviceState getPromptState() {
        if (promptState == null) {
            // MenuState modes: 0 connected menu, 1 main prompt, 2 found devices, 3 known devices.
            promptState = new MenuState(this, 1);
        }
        return promptState;
    }

    final DeviceState getConnectedState() {
        if (connectedState == null) {
            connectedState = new MenuState(this, 0);
        }
        return connectedState;
    }

    final DeviceState getKnownDevicesState() {
        if (knownDevicesState == null) {
            knownDevicesState = new MenuState(this, 3);
        }
        return knownDevicesState;
    }

    final DeviceState getSearchState() {
        if (searchState == null) {
            // ThreadedState modes: 0 cancel search, 1 connect, 2 disconnect, 3 search.
            searchState = new ThreadedState(this, 3);
        }
        return searchState;
    }

    final DeviceState getCancelSearchState() {
        if (cancelSearchState == null) {
            cancelSearchState = new ThreadedState(this, 0);
        }
        return cancelSearchState;
    }

    final DeviceState getListState() {
        if (listState == null) {
            listState = new MenuState(this, 2);
        }
        return listState;
    }

    final DeviceState getDisconnectState() {
        if (disconnectState == null) {
            disconnectState = new ThreadedState(this, 2);
        }
        return disconnectState;
    }

    // Convenience factory-style method for connecting immediately
    // to the last device.
    final DeviceState connectNow() {
        // Precondition: hasLastDevice() is true; a null device makes the connect state throw when
        // it begins.
        return connectTo(getLastDevice(), getPromptState());
    }

    // Convenience factory-style method for displaying a connected notification
    // followed by a notice if connections were enabled.
    final DeviceState reconnectNotice() {
        MessageState msg = new MessageState(this);
        // Shown for 2000 ms before moving on; the reminder below uses -1 and waits for the user.
        msg.setDelay(2000L);
        msg.setType(0);
        msg.setMessage(LocalizedStrings.getInstance().getString(0));
        Connection device = getLastDevice();
        msg.setLabel(LocalizedStrings.getInstance().getString(11, new String[] { device.getName() } ));
        // Set by onDeviceSelected, which run() calls just before asking for this notice.
        if (reconnecting) {
            MessageState reminder = new MessageState(this);
            reminder.setDelay(-1L);
            reminder.setType(0);
            reminder.setMessage(LocalizedStrings.getInstance().getString(0));
            reminder.setLabel(LocalizedStrings.getInstance().getString(21));
            reminder.setNext(getIdleState());
            msg.setNext(reminder);
        } else {
            msg.setNext(getIdleState());
        }
        return msg;
    }

    // Convenience factory-style method for displaying a disconnected notification.
    final DeviceState disconnectNotice() {
        MessageState msg = new MessageState(this);
        msg.setDelay(2000L);
        msg.setType(0);
        msg.setMessage(LocalizedStrings.getInstance().getString(0));
        Connection device = getLastDevice();
        // getLastDevice must be non-null here, or building the label throws.
        msg.setLabel(LocalizedStrings.getInstance().getString(14, new String[] { device.getName() } ));
        msg.setNext(getPromptState());
        return msg;
    }

    // Convenience factory-style method for generating error message states
    // that return to the pair state.
    final DeviceState lostState() {
        // Default failure for disconnect; it leads back to the connected menu.
        MessageState msg = new MessageState(this);
        msg.setDelay(-1L);
        msg.setType(1);
        msg.setMessage(LocalizedStrings.getInstance().getString(0));
        msg.setNext(getConnectedState());
        msg.setLabel(LocalizedStrings.getInstance().getString(15));
        return msg;
    }

    // Convenience factory-style method for generating error message states
    // that return to the main prompt.
    final DeviceState searchFailedState() {
        MessageState msg = new MessageState(this);
        msg.setDelay(-1L);
        msg.setType(1);
        msg.setMessage(LocalizedStrings.getInstance().getString(0));
        msg.setNext(getPromptState());
        msg.setLabel(LocalizedStrings.getInstance().getString(9));
        return msg;
    }

}
