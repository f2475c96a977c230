/*
 * Exposes one Android input device, chosen by its device id, as a Connection that reports button
 * presses to a Controller. connect needs setListener first. It builds the button table and
 * joysticks from a configuration found by device name or "default", or from built-in defaults,
 * declares them in a DeviceState, and adds this instance to the listener list of the shared
 * KeyEventDispatcher. onKeyDown and onKeyUp then map key codes through keyCodeMap to button
 * indexes and track each button in buttonStates. When the class loads it registers a receiver for
 * USB detach and Bluetooth disconnect broadcasts, and DisconnectTask closes gamepads whose device
 * ids have vanished.
 */
package com.ixrilia.controller;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.obdelia.sdk.app.AppContext;
import com.input.common.control.ButtonSetting;
import com.input.common.control.Configurations;
import com.obdelia.sdk.input.KeyEventDispatcher;
import com.obdelia.sdk.input.KeyListener;
import com.obdelia.sdk.input.ListenerSet;
import com.obdelia.sdk.input.StickState;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * HID Gamepad対応。
 */
class HidGamepad
        extends ObserverRegistry
        implements KeyListener {

    private static final String TAG = HidGamepad.class.getSimpleName();

    private static final Logger LOG = Logger.getLogger(HidGamepad.TAG);

    static {
        LOG.setParent(Logger.getLogger("global"));
        // A null level makes this logger take its level from the global parent.
        LOG.setLevel(null);
    }

    /**
     * Key codes are read by name through reflection; see lookupKeyCode for the value used when a
     * name is missing.
     */
    private static int keyButtonA = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_A");

    private static int keyButtonB = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_B");

    private static int keyButtonC = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_C");

    private static int keyButtonX = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_X");

    private static int keyButtonY = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_Y");

    private static int keyButtonZ = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_Z");

    private static int keyButtonL1 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_L1");

    private static int keyButtonR1 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_R1");

    private static int keyButtonL2 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_L2");

    private static int keyButtonR2 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_R2");

    private static int keyButtonThumbL = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_THUMBL");

    private static int keyButtonThumbR = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_THUMBR");

    private static int keyButtonStart = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_START");

    private static int keyButtonSelect = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_SELECT");

    private static int keyButtonMode = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_MODE");

    private static int keyButton1 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_1");

    private static int keyButton2 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_2");

    private static int keyButton3 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_3");

    private static int keyButton4 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_4");

    private static int keyButton5 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_5");

    private static int keyButton6 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_6");

    private static int keyButton7 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_7");

    private static int keyButton8 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_8");

    private static int keyButton9 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_9");

    private static int keyButton10 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_10");

    private static int keyButton11 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_11");

    private static int keyButton12 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_12");

    private static int keyButton13 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_13");

    private static int keyButton14 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_14");

    private static int keyButton15 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_15");

    private static int keyButton16 = HidGamepad.lookupKeyCode("KEYCODE_BUTTON_16");

    /**
     * Assigned in the last static block; its listener list serves both as the set of connected
     * gamepads and as the lock that connect and DisconnectTask use.
     */
    private static final ListenerRegistry connectionManager;

    /** Maps Android key codes to button indexes; 254 marks an unmapped key. */
    private final short[] keyCodeMap = new short[KeyEvent.getMaxKeyCode() + 1];

    /**
     * Bound to the main looper, so DisconnectTask retries run on the main thread.
     */
    private static Handler handler;

    private static int lookupKeyCode(final String name) {

        int keyCodeAsInt = 0;
        // Below API level 12, or when the field is missing or unreadable, the result is 0.
        if (Build.VERSION.SDK_INT >= 12) {
            try {
                final Field field = KeyEvent.class.getField(name);
                keyCodeAsInt = field.getInt(null);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return keyCodeAsInt;
    }

    /**
     * Built in the last static block, after connectionManager, because its constructor reads the
     * listener list.
     */
    final static DisconnectTask disconnectTask;

    /**
     * Creates a connection for an "hid://gamepad/&lt;id&gt;" URI.
     *
     * @param uri
     * @param label
     * @return the connection, or null if the URI is not a gamepad URI
     */
    static Connection createInstance(final String uri, final String label) {

        HidGamepad.LOG.info("createInstance() " + uri + "," + label);
        Connection instance;
        final String prefix = "hid://gamepad/";
        if (!uri.startsWith(prefix)) {
            instance = null;
        } else {
            final String idAsText = uri.substring(prefix.length());
            final int id = Integer.valueOf(idAsText);
            instance = new HidGamepad(uri, id, label);
        }
        return instance;
    }

    private static void configureDefaultButtons(final DeviceState state) {

        // Allocates 39 slots, indexes 0 to 38, the same indexes initKeyMap writes into keyCodeMap;
        // addButton gives each slot a value and a name.
        state.allocateStrings(39);
        HidGamepad.addButton(state, 0, 5, "A");
        HidGamepad.addButton(state, 1, 6, "B");
        HidGamepad.addButton(state, 2, 7, "C");
        HidGamepad.addButton(state, 3, 8, "D");
        HidGamepad.addButton(state, 4, 9, "E");
        HidGamepad.addButton(state, 5, 10, "F");
        HidGamepad.addButton(state, 6, 11, "G");
        HidGamepad.addButton(state, 7, 12, "H");
        HidGamepad.addButton(state, 8, 1, "UP");
        HidGamepad.addButton(state, 9, 2, "DOWN");
        HidGamepad.addButton(state, 10, 3, "LEFT");
        HidGamepad.addButton(state, 11, 4, "RIGHT");
        HidGamepad.addButton(state, 12, 31, "CENTER");
        HidGamepad.addButton(state, 13, 102, "L1");
        HidGamepad.addButton(state, 14, 103, "R1");
        HidGamepad.addButton(state, 15, 104, "L2");
        HidGamepad.addButton(state, 16, 105, "R2");
        HidGamepad.addButton(state, 17, 106, "THUMBL");
        HidGamepad.addButton(state, 18, 107, "THUMBR");
        HidGamepad.addButton(state, 19, 108, "START");
        HidGamepad.addButton(state, 20, 109, "SELECT");
        HidGamepad.addButton(state, 21, 110, "MODE");
        HidGamepad.addButton(state, 22, 111, "POWER");

        HidGamepad.addButton(state, 23, 188, "1");
        HidGamepad.addButton(state, 24, 189, "2");
        HidGamepad.addButton(state, 25, 190, "3");
        HidGamepad.addButton(state, 26, 191, "4");
        HidGamepad.addButton(state, 27, 192, "5");
        HidGamepad.addButton(state, 28, 193, "6");
        HidGamepad.addButton(state, 29, 194, "7");
        HidGamepad.addButton(state, 30, 195, "8");
        HidGamepad.addButton(state, 31, 196, "9");
        HidGamepad.addButton(state, 32, 197, "10");
        HidGamepad.addButton(state, 33, 198, "11");
        HidGamepad.addButton(state, 34, 199, "12");
        HidGamepad.addButton(state, 35, 200, "13");
        HidGamepad.addButton(state, 36, 201, "14");
        HidGamepad.addButton(state, 37, 202, "15");
        HidGamepad.addButton(state, 38, 203, "16");
    }

    private static void addButton(final DeviceState state, final int no, final int value, final String name) {

        state.setValue(no, value);
        state.setName(no, name);
    }

    /**
     * Builds joysticks from the axis pairs of the device; each remaining
     * axis becomes a joystick of its own.
     */
    private void configureJoysticks(final DeviceState state, final HidDevice device) {

        int index = 0;
        final List axes = device.getAxes();
        // Starts a fresh list, discarding joysticks from any earlier connect.
        joysticks = new Vector();
        // Each successful match claims the next joystick index, so absent pairs leave no gaps.
        // With X, Y, Z, RZ and one other axis, the pairs get indexes 0 and 1, the other axis gets
        // 2, and three ranges result.
        if (matchAxes(0, axes, MotionAxes.axisX, MotionAxes.axisY)) {
            index++;
        }
        if (matchAxes(index, axes, MotionAxes.axisZ, MotionAxes.axisRz)) {
            index++;
        }
        if (matchAxes(index, axes, MotionAxes.axisHatX, MotionAxes.axisHatY)) {
            index++;
        }
        // Triggers pass -1 as partner, so each trigger becomes a joystick with only one axis.
        if (matchAxes(index, axes, MotionAxes.axisLTrigger, -1)) {
            index++;
        }
        if (matchAxes(index, axes, MotionAxes.axisRTrigger, -1)) {
            index++;
        }
        // Only axes not claimed above remain, because matchAxes removes what it matched from the
        // list.
        final Iterator it = axes.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            final HidDevice.Axis axis = (HidDevice.Axis)it.next();
            final StickState descriptor = new StickState(axis.getId(), axis.getMin(), axis.getMax(), axis.getFlat(), -1, 0.0F, 0.0F, 0.0F);
            final JoystickEntry entry = new JoystickEntry(index, descriptor);
            joysticks.add(entry);
            index++;
        }
        // The range count equals the number of joystick indexes handed out.
        state.allocateRanges(index);
    }

    private static boolean isDevicePresent(final int id) {

        boolean present = false;
        // Looks for the id among the device ids HidDevice reports right now; no match, including
        // an empty array, gives false.
        final int[] devices = HidDevice.getDeviceIds();

        for (int i = 0; i < devices.length; i++) {
            if (devices[i] == id) {
                present = true;
                break;
            }
        }
        return present;
    }

    /**
     * Puts the axes with the given ids into one joystick, or into the
     * joystick that already holds the partner axis, and removes them from
     * the list.
     */
    @SuppressWarnings("rawtypes")
    private boolean matchAxes(final int index, final List axes, final int xId, final int yId) {

        HidDevice.Axis xMatch = null;
        HidDevice.Axis yMatch = null;
        boolean matched = false;

        for (final Iterator it = axes.iterator(); it.hasNext();) {
            final HidDevice.Axis axis = (HidDevice.Axis)it.next();
            // Whichever axis of a pair comes first creates a new entry at index, and the second
            // finds that entry through findJoystick and fills the other side. For a list ordered Y
            // then X, Y makes an entry with only its right side set, and X then sets that entry's
            // left side.
            if (axis.getId() == xId) {
                xMatch = axis;
                // findJoystick searches every joystick, including those from earlier calls, so an
                // axis joins any entry that already holds its partner's id.
                if ((yId != -1) && (findJoystick(yId) != null)) {
                    findJoystick(yId).getDescriptor().setLeft(axis.getId(), axis.getMin(), axis.getMax(), axis.getFlat());
                } else {
                    final StickState descriptor = new StickState();
                    descriptor.setLeft(axis.getId(), axis.getMin(), axis.getMax(), axis.getFlat());
                    joysticks.add(new JoystickEntry(index, descriptor));
                }
                matched = true;
            } else if (axis.getId() == yId) {
                yMatch = axis;
                if ((xId != -1) && (findJoystick(xId) != null)) {
                    findJoystick(xId).getDescriptor().setRight(axis.getId(), axis.getMin(), axis.getMax(), axis.getFlat());
                } else {
                    final StickState descriptor = new StickState();
                    descriptor.setRight(axis.getId(), axis.getMin(), axis.getMax(), axis.getFlat());
                    joysticks.add(new JoystickEntry(index, descriptor));
                }
                matched = true;
            }
        }
        // Removal waits until the loop ends, since removing through the list while iterating it
        // would throw ConcurrentModificationException.
        if (xMatch != null) {
            axes.remove(xMatch);
        }

        if (yMatch != null) {
            axes.remove(yMatch);
        }
        // True when at least one of the two axes was found, even if its partner is missing.
        return matched;
    }

    @SuppressWarnings("rawtypes")
    private JoystickEntry findJoystick(final int id) {

        // Returns the first entry whose left or right axis id equals id, or null when none does.
        for (final Iterator it = joysticks.iterator(); it.hasNext();) {
            final JoystickEntry entry = (JoystickEntry)it.next();
            if (entry.getFirstCode() == id || entry.getSecondCode() == id) {
                return entry;
            }
        }
        return null;
    }

    private void clearKeyMap() {

        for (int i = 0, length = keyCodeMap.length; i < length; i++) {
            // 254 marks an unmapped key. It lies outside buttonStates, which has 253 slots, so
            // every real button index must stay below 253.
            keyCodeMap[i] = 254;
        }
    }

    private void initKeyMap() {

        // Clearing first means any key not listed below stays unmapped, whatever an earlier
        // configuration wrote.
        clearKeyMap();
        keyCodeMap[KeyEvent.KEYCODE_DPAD_UP] = 8;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_DOWN] = 9;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_LEFT] = 10;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_RIGHT] = 11;
        keyCodeMap[KeyEvent.KEYCODE_DPAD_CENTER] = 12;
        keyCodeMap[HidGamepad.keyButtonA] = 0;
        keyCodeMap[HidGamepad.keyButtonB] = 1;
        keyCodeMap[HidGamepad.keyButtonC] = 4;
        keyCodeMap[HidGamepad.keyButtonX] = 2;
        keyCodeMap[HidGamepad.keyButtonY] = 3;
        keyCodeMap[HidGamepad.keyButtonZ] = 5;
        keyCodeMap[HidGamepad.keyButtonL1] = 13;
        keyCodeMap[HidGamepad.keyButtonR1] = 14;
        keyCodeMap[HidGamepad.keyButtonL2] = 15;
        keyCodeMap[HidGamepad.keyButtonR2] = 16;
        keyCodeMap[HidGamepad.keyButtonThumbL] = 17;
        keyCodeMap[HidGamepad.keyButtonThumbR] = 18;
        keyCodeMap[HidGamepad.keyButtonStart] = 19;
        keyCodeMap[HidGamepad.keyButtonSelect] = 20;
        keyCodeMap[HidGamepad.keyButtonMode] = 21;
        keyCodeMap[HidGamepad.keyButton1] = 23;
        keyCodeMap[HidGamepad.keyButton2] = 24;
        keyCodeMap[HidGamepad.keyButton3] = 25;
        keyCodeMap[HidGamepad.keyButton4] = 26;
        keyCodeMap[HidGamepad.keyButton5] = 27;
        keyCodeMap[HidGamepad.keyButton6] = 28;
        keyCodeMap[HidGamepad.keyButton7] = 29;
        keyCodeMap[HidGamepad.keyButton8] = 30;
        keyCodeMap[HidGamepad.keyButton9] = 31;
        keyCodeMap[HidGamepad.keyButton10] = 32;
        keyCodeMap[HidGamepad.keyButton11] = 33;
        keyCodeMap[HidGamepad.keyButton12] = 34;
        keyCodeMap[HidGamepad.keyButton13] = 35;
        keyCodeMap[HidGamepad.keyButton14] = 36;
        keyCodeMap[HidGamepad.keyButton15] = 37;
        keyCodeMap[HidGamepad.keyButton16] = 38;
    }

    /**
     * Pairs a joystick index with the StickState whose left and right axis ids findJoystick
     * matches against.
     */
    private static final class JoystickEntry {

        private final StickState descriptor;

        private float valueX = 0.0f;

        private float valueY = 0.0f;

        private final int index;

        public JoystickEntry(final int index, final StickState descriptor) {

            this.descriptor = descriptor;
            this.index = index;
        }

        final StickState getDescriptor() {

            return descriptor;
        }

        final int getFirstCode() {

            return descriptor.getLeftId();
        }

        final int getSecondCode() {

            return descriptor.getRightId();
        }
    }

    /**
     * No presence check is made here, unlike the other constructor; connect later fails with
     * IOException if HidDevice has no device for the id.
     */
    private HidGamepad(final String uri, final int deviceId, final String name) {

        this.uri = uri;
        id = deviceId;
        label = name;
    }

    HidGamepad(final int id, final String name) {

        HidGamepad.LOG.info("<init> " + id + "," + name);
        if (!HidGamepad.isDevicePresent(id)) {
            throw new IllegalArgumentException("device not found for id:" + id);
        }
        uri = "hid://gamepad/" + id;
        this.id = id;
        label = name;
    }

    @Override
    public final String getAddress() {

        return uri;
    }

    /**
     * Must be called before connect, which rejects a null listener; close clears it again.
     */
    @Override
    final void setListener(final Controller controller) {

        listener = controller;
    }

    private final String uri;

    private final int id;

    private Controller listener;

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

        boolean consumed = false;
        // Events from other devices return false, leaving them to other handlers.
        if (id == event.getDeviceId()) {
            final short button = keyCodeMap[keyCode];
            // Unmapped keys (254) are left unconsumed; for a mapped key the index selects a slot
            // in buttonStates.
            if (button != 254) {
                // The pressed flag suppresses repeated downs while a key is held: only the first
                // one notifies the controller, though every one is consumed.
                if (buttonStates[button] == 0) {
                    buttonStates[button] = 1;
                    listener.buttonPressed(button);
                }
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {

        boolean consumed = false;
        if (id == event.getDeviceId()) {
            final short button = keyCodeMap[keyCode];
            if (button != 254) {
                // A release is reported only for a button recorded as pressed, so an up without a
                // matching down is consumed silently.
                if (buttonStates[button] == 1) {
                    buttonStates[button] = 0;
                    listener.buttonReleased(button);
                }
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * The configuration chosen in connect; a device-specific one is preferred over "default".
     */
    private ListenerSet settings;

    @Override
    public final byte[] exchange(final byte[] request) {

        throw new UnsupportedOperationException();
    }

    @Override
    public final void connect()
            throws IOException {

        HidGamepad.LOG.info("connect() " + uri + ", " + id + ", " + label);
        if (listener == null) {
            throw new IllegalStateException("must set controller before connecting");
        }
        // Locks the shared listener list while scanning it, so connecting to an id that a
        // registered gamepad already uses fails with IOException.
        synchronized (HidGamepad.connectionManager.getListeners()) {
            final List listeners = HidGamepad.connectionManager.getListeners();
            for (final Iterator it = listeners.iterator(); it.hasNext();) {
                final Object element = it.next();
                if (element instanceof HidGamepad && ((HidGamepad)element).id == id) {
                    throw new IOException("id(" + id + ") is using");
                }
            }
        }
        final HidDevice device = HidDevice.getDevice(id);
        if (device == null) {
            throw new IOException("device not found for id:" + id);
        }
        final String deviceName = device.getName();
        // A false result is only logged, and the lookups below still run.
        if (!Configurations.loadDefaultConfiguration()) {
            Log.w(HidGamepad.TAG, "loadDefaultConfigureation() return false.");
        }
        settings = Configurations.getConfiguration(deviceName);
        if (settings == null) {
            settings = Configurations.getConfiguration("default");
        }
        final DeviceState state = new DeviceState();
        if (settings != null) {
            Log.i(HidGamepad.TAG, "Found Setting " + settings.getItems());
            if (settings.getButtonList() != null && settings.getButtonList().size() > 0) {
                Log.i(HidGamepad.TAG, "ButtonList size = " + settings.getButtonList().size() + " > 0");
                // Each list position becomes a button index: entry i gets its button id and name
                // in slot i of the state, and its key code maps to i. If two entries share a key
                // code, the later one wins.
                state.allocateStrings(settings.getButtonList().size());
                final List buttonList = settings.getButtonList();
                // Clearing drops the default mapping, so only keys from this list are recognised.
                clearKeyMap();
                for (short button = 0; button < buttonList.size(); button++) {
                    final ButtonSetting entry = (ButtonSetting)buttonList.get(button);

                    state.setValue(button, entry.getButtonId());
                    state.setName(button, entry.getName());
                    keyCodeMap[entry.getKeyCode()] = button;
                }
            } else {
                Log.i(HidGamepad.TAG, "ButtonList null or empty");
                initKeyMap();
                HidGamepad.configureDefaultButtons(state);
            }
            if (settings.getJoystickList() != null && settings.getJoystickList().size() > 0) {
                Log.i(HidGamepad.TAG, "JoystickList size = " + settings.getJoystickList().size() + " > 0");
                // Configured StickState objects are used as they are, with the list position as
                // joystick index; device axes are not consulted.
                joysticks = new Vector();
                final List joystickList = settings.getJoystickList();
                for (short joystick = 0; joystick < joystickList.size(); joystick++) {
                    final StickState entry = (StickState)joystickList.get(joystick);
                    joysticks.add(new JoystickEntry(joystick, entry));
                }
                state.allocateRanges(settings.getJoystickList().size());
            } else {
                Log.i(HidGamepad.TAG, "JoystickList null or empty");
                // Buttons and joysticks are chosen independently, so configured buttons can pair
                // with joysticks derived from the device.
                configureJoysticks(state, device);
            }
        } else {
            Log.i(HidGamepad.TAG, "Not found configuration.");
            initKeyMap();
            HidGamepad.configureDefaultButtons(state);
            configureJoysticks(state, device);
        }
        state.setLabel(deviceName);
        // Every range is set to 8, whether the ranges came from the configuration or from
        // configureJoysticks.
        for (int i = state.getRangeCount() - 1; i >= 0; i--) {
            state.setRange(i, 8);
        }

        state.setScale(61440);
        state.setCount(0);
        final String versionString = Controller.getVersion();
        // The version must have at least three dot-separated numeric parts: "2.1.0" gives version
        // 2, status 1 and mode 0. Fewer parts or non-numbers throw and abort connect before
        // anything is declared.
        final String[] version = versionString.split("\\.");
        state.setVersion(Integer.valueOf(version[0]).intValue());
        state.setStatus(Integer.valueOf(version[1]).intValue());
        state.setMode(Integer.valueOf(version[2]).intValue());
        state.setLevel(1);
        state.setLimit(2);
        state.setOffset(1);
        state.setDepth(65535);
        state.setInterval(0);
        state.setMaxLimit(0);
        // The state is declared before this instance joins the listener list, and deviceConnected
        // comes only after registration.
        listener.deviceDeclared(state);
        connected = true;
        HidGamepad.connectionManager.addListener(this);
        listener.deviceConnected();
    }

    @Override
    public final void write(final byte[] data) {

        throw new UnsupportedOperationException();
    }

    /**
     * Set only by a completed connect and cleared by close; it keeps close from running twice.
     */
    private boolean connected;

    private Vector joysticks = null;

    /**
     * One press flag per button index, 0 for released and 1 for pressed; indexes from keyCodeMap
     * must stay below its length of 253.
     */
    private final byte[] buttonStates = new byte[253];

    private final String label;

    @Override
    public final void close() {

        HidGamepad.LOG.fine("disconnect() isConnected=" + connected);
        if (connected) {
            // Leaving the listener list comes before the controller is notified. listener is
            // cleared last, so a reconnect needs setListener again.
            HidGamepad.connectionManager.removeListener(this);
            connected = false;
            listener.deviceDisconnected();
            listener = null;
        }
    }

    @Override
    public final boolean isOpen() {

        return connected;
    }

    @Override
    public final String getName() {

        return label;
    }

    @Override
    public final boolean supportsAsyncReading() {

        // Always false; exchange and write throw UnsupportedOperationException, so key events are
        // the only input path.
        HidGamepad.LOG.info("supportsAsyncReading()");
        return false;
    }

    /**
     * Closes the registered gamepads whose devices are gone; while none of
     * them is gone yet, it retries every 250 ms.
     */
    final static class DisconnectTask
            implements Runnable {

        public final void runWithRetries() {

            // Resets the budget to five retries, so a detach is checked up to six times over about
            // 1.25 seconds.
            retries = 5;
            run();
        }

        @Override
        public final void run() {

            boolean anyDisconnected = false;
            synchronized (devices) {
                // With nothing registered there is nothing to check and no retry.
                if (devices.size() == 0) {
                    return;
                }
                // Iterates a copy because close removes the gamepad from this same list while the
                // loop runs.
                for (final Iterator it = new Vector(devices).iterator(); it.hasNext();) {
                    final Object device = it.next();
                    if (device instanceof HidGamepad) {
                        final boolean disconnected = ((HidGamepad)device).notifyUsbDeviceDetached();
                        anyDisconnected |= disconnected;
                    }
                }
            }
            // Retries stop as soon as any gamepad was closed, even if others are still registered;
            // a direct run() with no budget left checks only once.
            if (!anyDisconnected && (retries > 0)) {
                Log.d(HidGamepad.TAG, "tring to disconnect. trycnt=" + retries);
                retries--;
                HidGamepad.handler.postDelayed(this, 250);
            }
        }

        DisconnectTask() {

            // Keeps the list object returned by getListeners(); run locks and reads this object.
            devices = HidGamepad.connectionManager.getListeners();
        }

        private int retries;

        private final List devices;
    }

    final boolean notifyUsbDeviceDetached() {

        LOG.fine("notifyUsbDeviceDetached() id=" + id);
        // If the id is still listed the device hasn't gone yet, so the gamepad stays open and
        // DisconnectTask may try again.
        final boolean maybeDeviceNotDetachedYet = HidGamepad.isDevicePresent(id);
        if (maybeDeviceNotDetachedYet == false) {
            close();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {

        return getClass().getSimpleName() + "[" + uri + "," + label + "]";
    }

    static {
        // Runs after the static fields above; connectionManager must be set before DisconnectTask
        // is constructed.
        connectionManager = (ListenerRegistry)KeyEventDispatcher.getInstance();
        HidGamepad.handler = new Handler(Looper.getMainLooper());
        disconnectTask = new HidGamepad.DisconnectTask();
        // Below API level 12, or when AppContext has no application, no broadcast receiver is
        // registered.
        if (Build.VERSION.SDK_INT >= 12) {
            HidGamepad.LOG.info("<stinit>");
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            final Application appContext = AppContext.getApplication();
            if (appContext != null) {
                appContext.registerReceiver(new ConnectivityReceiver(), intentFilter);
            }
        }
    }
}
