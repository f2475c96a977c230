package com.velraria.state;

import com.obdelia.sdk.text.LocalizedStrings;
import com.ixrilia.controller.Controller;
import com.ixrilia.controller.Connection;
import com.ixrilia.controller.DeviceScanner;

import java.io.IOException;
import java.util.Vector;

/**
 * A transitional state that immediately begins a lengthy operation in
 * a separate thread when it is transitioned to, and becomes ready to
 * move on to its target when the lengthy operation is complete.
 * @see DeviceManager
 */
final class ThreadedState extends NotifyingState implements com.ixrilia.zc.NamedState, Runnable {

    /**
     * Every worker thread gets this same name, so all threads started by these states show the
     * class name.
     */
    private static final String threadName = ThreadedState.class.getName();

    // 0: cancel search, 1: connect, 2: disconnect, 3: search.
    private int mode;

    private DeviceState previousState;

    // The target of this connection state.
    private Connection connection;

    /**
     * Mode must be 0 to 3; any other value throws here, before begin or run could reach their own
     * defaults.
     */
    public ThreadedState(DeviceManager manager, int mode) {

        super(manager);

        this.mode = mode;

        switch (this.mode) {

            case 0:
            case 1:
            case 2:
                break;
            // Only mode 3 sets onSuccess, so succeed() throws IllegalStateException in every other
            // mode.
            case 3:
                // A running search may be cancelled.
                setOnSuccess(getContext().getCancelSearchState());
                break;
            default:
                throw new IllegalStateException();

        }

    }

    // Set the previous state used to recover from a failed connect.
    final void setPreviousState(DeviceState previousState) {
        this.previousState = previousState;
    }

    // Set the device this object is attempting to connect to.
    final void setConnection(Connection connection) {
        this.connection = connection;
    }

    // Public form of setName.
    public final void setName(String name) {
        super.setName(name);
    }

    // Starts the operation in a new thread.
    @Override
    protected final void begin() {

        switch (mode) {

            case 0:
                // A cancelled search lands back at idle when the manager is ready, otherwise at
                // the main prompt.
                if (getContext().isReady()) {
                    setOnFailure(getContext().getIdleState());
                }
                else {
                    setOnFailure(getContext().getPromptState());
                }
                setMessage(LocalizedStrings.getInstance().getString(0));
                super.setName(LocalizedStrings.getInstance().getString(8));
                // Cleared before the thread starts because the manager reuses this object, and
                // ready may still be true from the previous run.
                setReady(false);
                new Thread(this, threadName).start();
                break;

            case 1:
                setReady(false);
                setMessage(LocalizedStrings.getInstance().getString(0));
                // The target comes from setConnection; a null device makes this throw before any
                // thread starts.
                super.setName(LocalizedStrings.getInstance().getString(10, new String[] { connection.getName() } ));
                // Default outcome is a generic error that returns to previousState; run() may
                // replace it.
                setOnFailure(getContext().errorStateFrom(null, previousState));
                new Thread(this, threadName).start();
                break;

            case 2:

                setReady(false);
                setMessage(LocalizedStrings.getInstance().getString(0));

                // Requires a last device; with none, target is null and this throws before the
                // thread starts.
                Connection target = getContext().getLastDevice();
                super.setName(LocalizedStrings.getInstance().getString(13, new String[] { target.getName() } ));
                setOnFailure(getContext().lostState());
                new Thread(this, threadName).start();
                break;

            case 3:
                setReady(false);
                setMessage(LocalizedStrings.getInstance().getString(0));
                super.setName(LocalizedStrings.getInstance().getString(5));
                setOnFailure(getContext().searchFailedState());
                new Thread(this, threadName).start();
                break;

            default:
                throw new IllegalStateException();

        }

    }

    // Does the actual work of this state depending on the mode and
    // when the thread is done, makes the notification.
    @Override
    public final void run() {

        // Runs on the worker thread. Each branch ends with setReady(true) in finally, so fail()
        // always becomes legal. The outcome is chosen by setting onFailure, never by throwing out
        // of run.
        switch (mode) {

            case 0:
                try {
                    // This branch never runs; it only lets the IOException catch compile, since
                    // Java rejects catching a checked exception the try block cannot throw.
                    if (false) {
                        throw (IOException) null;
                    }
                    DeviceScanner scan = getContext().getScanner();
                    scan.stopScan();
                    // Wait for the device search to halt.
                    while (scan.isScanning()) {
                        try {
                            // Polls every 250 ms with no upper bound; an interrupt only cuts one
                            // wait short.
                            Thread.sleep(250);
                        }
                        catch (InterruptedException ie) {
                            // Not much we can do here except check the condition again.
                        }
                    }
                }
                catch (IOException ex) {
                    // Ignored.
                }
                catch (Throwable t) {
                    System.err.println("Caught " + t.getClass().getName() + " while canceling device search :" + t.getMessage());
                    t.printStackTrace();
                }
                finally {
                    setReady(true);
                }
                break;

            case 1:
                try {
                    Controller controller = getContext().getController();
                    try {
                        // Recorded before the attempt so the main prompt can offer this device
                        // again if it fails.
                        getContext().setPendingDevice(connection);
                        controller.connect(connection);
                    }
                    catch (SecurityException se) {
                        // The exception type picks the error text; the retry target stays
                        // previousState.
                        setOnFailure(getContext().errorStateFrom(se, previousState));
                    }
                    catch (IOException ioex) {
                        setOnFailure(getContext().errorStateFrom(ioex, previousState));
                    }
                    // Checked even after a caught exception: when controller.isConnected() is true the attempt
                    // counts as done and the reconnect notice replaces the error.
                    if (controller.isConnected()) {
                        getContext().onDeviceSelected(connection);
                        setOnFailure(getContext().reconnectNotice());
                    }
                }
                catch (Throwable t) {
                    System.err.println("Caught " + t.getClass().getName() + " while connecting :" + t.getMessage());
                    t.printStackTrace();
                    // A null cause always yields the generic error text.
                    setOnFailure(getContext().errorStateFrom(null, previousState));
                }
                finally {
                    setReady(true);
                }
                break;

            case 2:
                try {
                    Controller controller = getContext().getController();
                    try {
                        controller.disconnect();
                    }
                    catch (IOException ioex) {
                        // Ignored.
                    }
                    // Only when controller.isConnected() returns false does the disconnect notice replace the
                    // lost-state error set in begin.
                    if (!controller.isConnected()) {
                        setOnFailure(getContext().disconnectNotice());
                    }
                }
                catch (Throwable t) {
                    System.err.println("Caught " + t.getClass().getName() + " while disconnecting :" + t.getMessage());
                    t.printStackTrace();
                }
                finally {
                    setReady(true);
                }
                break;

            case 3:
                try {
                    DeviceScanner scan = getContext().getScanner();
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        scan.startScan();
                        Vector v = scan.getDevices();

                        // A null or empty result keeps searchFailedState; only a non-empty vector
                        // leads to the found-devices list.
                        if ((v != null) && (v.size() > 0)) {
                            setOnFailure(getContext().getListState());
                        }
                    }
                    catch (SecurityException se) {
                        // Search errors return to the main prompt, not to an earlier state.
                        setOnFailure(getContext().errorState(se));
                    }
                    catch (IOException ioex) {
                        setOnFailure(getContext().errorState(ioex));
                    }
                }
                catch (Throwable t) {
                    System.err.println("Caught " + t.getClass().getName() + " while searching for devices :" + t.getMessage());
                    t.printStackTrace();
                    setOnFailure(getContext().errorState(t));
                }
                finally {
                    setReady(true);
                }
                break;

            default:
                throw new IllegalStateException();

        }

    }

}
