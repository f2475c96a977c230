/*
 * The test class is itself the controller, button and joystick listener, and it turns every
 * callback into a short string on one queue. expect takes those strings in order, waiting up to
 * five seconds for each, so events delivered from reader threads still line up with the
 * assertions. Pad feeds packets to the Bluetooth side, while InputDeviceBuilder and the shadow
 * InputManager register HID gamepads. Each test gets a fresh Controller and Pad, and tearDown
 * closes the pad's feed.
 */
package com.ixrilia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.input.common.control.Configurations;
import com.obdelia.sdk.event.AnalogEvent;
import com.obdelia.sdk.event.ButtonEvent;
import com.obdelia.sdk.event.ButtonListener;
import com.obdelia.sdk.event.ControllerEvent;
import com.obdelia.sdk.event.ControllerListener;
import com.obdelia.sdk.event.JoystickEvent;
import com.obdelia.sdk.event.JoystickListener;
import com.obdelia.sdk.event.ToggleEvent;
import com.obdelia.sdk.input.KeyEventDispatcher;
import com.velraria.state.DeviceManager;
import com.velraria.state.IdleState;
import com.velraria.state.MessageState;
import com.velraria.state.OptionsState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The controller SDK: Bluetooth packet rules, HID gamepads, scanner, configuration (connecting through the controller screen and the device manager's search run in IxriliaInputManagerTest). */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest implements ControllerListener, ButtonListener, JoystickListener {
	/**
	 * Filled by listener callbacks on any thread; a LinkedBlockingQueue lets expect wait for them.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * JUnit builds a new instance for each test, so each test has its own Controller.
	 */
	final Controller controller = new Controller();
	Pad pad;

	@Before
	public void setUp() throws Exception {
		pad = new Pad();
		controller.addControllerListener(this);
		controller.addButtonListener(this);
		controller.addJoystickListener(this);
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, whether it passed or failed.
		pad.feed.close();
	}

	public void onControllerEvent(ControllerEvent e) { events.add("connected"); }
	/**
	 * Analog events report levels; getAxis holds the value after clamping.
	 */
	public void onAnalogEvent(AnalogEvent e) { events.add("level " + e.getAxis()); }
	/**
	 * The state tells a detach (true) from a call to disconnect (false), as the two tests that
	 * expect it show.
	 */
	public void onToggleEvent(ToggleEvent e) { events.add("disconnected " + e.getState()); }
	public void onButtonDown(ButtonEvent e) { events.add("down " + e.getGameAction()); }
	public void onButtonUp(ButtonEvent e) { events.add("up " + e.getGameAction()); }
	/**
	 * Both axes are scaled to -100..100.
	 */
	public void onJoystickMoved(JoystickEvent e) { events.add("stick " + e.getScaledX() + "," + e.getScaledY()); }

	void expect(String... expected) throws Exception {
		// A missing event fails as the expected string against null after five seconds; events
		// beyond the list are left unchecked.
		for (String e : expected) assertEquals(e, events.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Capped at 30 seconds, so a blocked connect fails the test instead of hanging the run.
	 */
	@Test(timeout = 30000)
	public void declarationGatesPackets() throws Exception {
		// A range without its bit count leaves the device undeclared.
		pad.declare(0x01, 1);
		pad.declare(0x02, 1);
		pad.declare(0xFF, 0);
		// The same stream declares fully, with a button packet before the end, which is dropped.
		pad.declare(false);
		// This press comes before the declaration ends, so it is never reported.
		pad.buttons(0);
		// Names whose length byte runs past their packet keep what the packet holds.
		pad.packet(0x04, 37, 0, 5, 200, 'A');
		pad.packet(0x03, 45, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 200, 'P', 'a', 'd');
		pad.declare(0xFF, 0);
		// Both connects read from this one connection: the first consumes the incomplete
		// declaration and fails, and the second reads the complete one.
		Connection connection = pad.connection();
		controller.connect(connection);
		// A failed connect reports nothing, so the queue stays empty for 200 ms.
		assertFalse(controller.isConnected());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		controller.connect(connection);
		assertTrue(controller.isConnected());
		// Button 1 maps to game action 6.
		pad.buttons(1);
		expect("connected", "down 6");
	}

	@Test
	public void buttonSetsAreDiffed() throws Exception {
		pad.declare(true);
		controller.connect(pad.connection());
		// Each buttons call lists the buttons held, and only changes are reported, in button
		// order; indexes 0, 1, 2 and 3 map to actions 5, 6, 1 and 2.
		pad.buttons(0);
		pad.buttons(0, 2);
		// Worked through: {0} gives down 5; {0,2} adds down 1; {2,3} releases 0 (up 5) and presses
		// 3 (down 2); {1} presses 1 (down 6) and releases 2 and 3 (up 1, up 2).
		pad.buttons(2, 3);
		pad.buttons(1);
		expect("connected", "down 5", "down 1", "up 5", "down 2", "down 6", "up 1", "up 2");
	}

	@Test
	public void axesAndLevelsKeepTheirRanges() throws Exception {
		pad.declare(true);
		controller.connect(pad.connection());
		pad.packet(0x08, 5, 2, 10, 10); // no third joystick: dropped
		pad.packet(0x09, 7, 1, 0x7F, 0xFF, 0x80, 0x00); // 16 bits: 32767, -32768
		pad.packet(0x08, 5, 0, 0, 127);
		pad.packet(0x11, 4, 1, 0); // 256 above the limit
		pad.packet(0x11, 4, 0, 3); // below the least
		// The 16-bit extremes and the 8-bit 127 all scale to ±100, and 0 stays 0; levels are
		// clamped to 10..100, so 256 reads 100 and 3 reads 10.
		expect("connected", "stick 100,-100", "stick 0,100", "level 100", "level 10");
	}

	@Test
	public void hidGamepadKeysReachListenersThroughActivities() throws Exception {
		// Device 7 must be registered with the InputManager before connect can find it.
		addGamepad();
		controller.connect(new HidGamepad(7, "Test Pad"));
		expect("connected");
		// Each HID axis reports -128..127.
		assertEquals(-128, controller.getState().getMinValue(0));
		assertEquals(127, controller.getState().getMaxValue(0));
		Activity activity = Robolectric.buildActivity(IxriliaActivity.class).setup().get();
		// Device 7 belongs to the connected controller, so its key is consumed; device 8 has no
		// controller, so its key is passed on.
		assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7)));
		assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 8)));
		// The list activity routes keys the same way.
		activity = Robolectric.buildActivity(IxriliaListActivity.class).setup().get();
		assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7)));
		// Without a stored configuration, KEYCODE_BUTTON_A maps to action 5.
		expect("down 5", "up 5");
		// Detached: the system's broadcast closes it.
		shadowOf(inputManager()).removeInputDevice(7);
		// The receiver is called directly with the detach action, after the device has already
		// been removed from InputManager.
		new ConnectivityReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
		expect("disconnected true");
		assertFalse(controller.isConnected());
	}

	@Test
	public void storedConfigurationMapsGamepadKeys() throws Exception {
		// No configuration file exists yet, so the default cannot load.
		assertFalse(Configurations.loadDefaultConfiguration());
		PackageInfo quickstart = new PackageInfo();
		// The configuration is read from this package's files, so the test installs the package
		// and writes the file into its data directory.
		quickstart.packageName = "com.ixrilia.android.js1.quickstart";
		quickstart.applicationInfo = new ApplicationInfo();
		quickstart.applicationInfo.packageName = quickstart.packageName;
		quickstart.applicationInfo.dataDir = RuntimeEnvironment.getApplication().getDir("quickstart", 0).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(quickstart);
		Context context = RuntimeEnvironment.getApplication().createPackageContext(quickstart.packageName, 0);
		try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(Configurations.FILE))) {
			// The [Test Pad] section matches the device's name, and its button lines map
			// KEYCODE_BUTTON_A (96) to 8 and KEYCODE_BUTTON_B (97) to 7, while [default] maps 96
			// to 6.
			out.write(("# gamepads\n[default]\nbutton 96 6 B\n\n[Test Pad]\nbutton 97 7 Fire\nbutton 96 8 Jump\n"
					+ "stick 0 -1 1 0.1 1 -1 1 0.1\n").getBytes("UTF-8"));
		}
		addGamepad();
		controller.connect(new HidGamepad(7, "Test Pad"));
		// With the configuration loaded the state has one range, matching the file's single stick
		// line.
		assertEquals(1, controller.getState().getRangeCount());
		// The shared dispatcher picks the controller by the event's device id.
		KeyEventDispatcher.getInstance().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7));
		// Pressing A on Test Pad gives 8 from its own section, not the default's 6.
		expect("connected", "down 8");
		// The default section holds its one button line.
		assertEquals(1, Configurations.getConfiguration("default").getButtonList().size());
		// A name with no section has no configuration of its own.
		assertNull(Configurations.getConfiguration("Other Pad"));
		// A second gamepad takes the default configuration; each keeps its own keys.
		Controller other = new Controller();
		// other has only a button listener, so its connect and disconnect add nothing to the
		// queue.
		other.addButtonListener(this);
		shadowOf(inputManager()).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Other Pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
		other.connect(new HidGamepad(8, "Other Pad"));
		KeyEventDispatcher.getInstance().dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7));
		KeyEventDispatcher.getInstance().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 8));
		// Device 7 still answers 8, while device 8 answers 6 from the default.
		expect("up 8", "down 6");
		other.disconnect();
		controller.disconnect();
		// Only controller's disconnect is heard, with state false.
		expect("disconnected false");
	}

	@Test
	public void scannerListsWhatDiscoveryFound() throws Exception {
		addGamepad();
		// One scanner covers Bluetooth discovery and the registered HID gamepad.
		DeviceScanner scanner = DeviceFactoryLocator.getScanner();
		// startScan blocks until the search ends, so it runs on its own thread while the test
		// drives the pad's adapter.
		Thread search = new Thread(scanner::startScan);
		search.start();
		// Waits until the scan has started discovery before the pad is reported.
		Pad.await(pad.adapter::isDiscovering);
		assertTrue(scanner.isScanning());
		// After this the discovery finishes, and the scan thread ends.
		pad.discover(true);
		Pad.await(() -> !search.isAlive());
		List<String> listed = new ArrayList<>();
		for (Object device : scanner.getDevices()) listed.add(((Connection) device).getName() + " " + ((Connection) device).getAddress());
		assertEquals("[Pad " + Pad.ADDRESS + ", Test Pad hid://gamepad/7]", listed.toString());
	}

	@Test
	public void promptFollowsTheCallersKnownDevices() throws Exception {
		// The caller's pool knows the pad, its last device, until it is emptied.
		final Vector<Connection> known = new Vector<>();
		known.add(pad.connection());
		// The pool belongs to the caller: getConnection answers with its first known device, and
		// setEnabled drives isActive.
		DeviceManager manager = DeviceManager.getInstance(controller, new ConnectionPool() {
			boolean active = true;
			public Connection getConnection(int id) { return known.isEmpty() ? null : known.get(0); }
			public Vector getConnections() { return known; }
			public void setConnection(int id, Connection connection) { }
			public void setEnabled(boolean enabled) { active = enabled; }
			public boolean isActive() { return active; }
		});
		// From idle, the first step lists the pool's known devices by name.
		OptionsState list = (OptionsState) ((IdleState) manager.getCurrent()).step();
		assertEquals("[Pad]", Arrays.toString(list.getOptions()));
		// With a last device known, the prompt offers Reconnect and the known-device list.
		OptionsState prompt = (OptionsState) list.advance();
		assertEquals("[Reconnect, Known devices, Search for devices, Turn auto-connect off]", Arrays.toString(prompt.getOptions()));
		// Emptying the pool before choosing shows that the next menu reads the pool afresh.
		known.clear();
		// Index 3 is "Turn auto-connect off", which shows a notice first.
		MessageState notice = (MessageState) prompt.choose(3);
		// With no known devices and auto-connect off, only searching and turning auto-connect back
		// on remain.
		assertEquals("[Search for devices, Turn auto-connect on]", Arrays.toString(((OptionsState) notice.advance()).getOptions()));
	}

	InputManager inputManager() {
		return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
	}

	void addGamepad() {
		// Device 7, "Test Pad", reports gamepad and joystick sources and X and Y axes from -1 to
		// 1.
		shadowOf(inputManager()).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Test Pad")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
				.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build());
	}

	static KeyEvent key(int action, int code, int deviceId) {
		// The event carries the given device id and the gamepad source, which routing uses to find
		// the controller.
		return new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_GAMEPAD);
	}
}
