/*
 * Runs the Ixrilia game-controller flow against a Pad the test drives. The connection UI
 * (ControllerActivity) is started, its screen text read back, and its list items and buttons
 * clicked. Meanwhile controller packets are fed in, and the engine's ixriliaControllerEvent lines
 * and the application's connect callbacks are checked. IxriliaInputManager is a singleton. setUp
 * gives each test a new Pad and a recording application, and tearDown closes the pad's feed,
 * releases the controller and stops any scan, so nothing carries over. Searching, connecting and
 * reading run off the test thread, so expectScreen and expectEngine poll instead of asserting
 * once.
 */
package uk.co.pellatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pellatra.android.PellatraIxriliaEvent.*;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilia.controller.Pad;
import com.ixrilia.zc.ui.android.ControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The Ixrilia controller in the game: its UI, and its events to the engine and the application. */
@RunWith(RobolectricTestRunner.class)
public class IxriliaInputManagerTest {
	/**
	 * The application callbacks, in the order they came, each followed by a space.
	 */
	final StringBuffer app = new StringBuffer();
	final IxriliaInputManager input = IxriliaInputManager.getInstance();
	/**
	 * Engine text gathered across polls by expectEngine, and emptied after each match.
	 */
	String engine = "";
	Pad pad;

	@Before
	public void setUp() throws Exception {
		pad = new Pad();
		standin.Engine.take();
		// An anonymous PellatraApplication attached to Robolectric's application so it works as a
		// context. It records connect and disconnect callbacks into app.
		input.setApplication(new PellatraApplication() {
			{
				attachBaseContext(RuntimeEnvironment.getApplication());
			}

			public void onControllerConnected() { app.append("connected "); }

			public void onControllerDisconnected() { app.append("disconnected "); }
		});
	}

	@After
	public void tearDown() throws Exception {
		// The feed is closed before the controller is released, so a reader blocked on it can end.
		pad.feed.close();
		input.releaseController();
		// A search still running would wake with the next test's.
		com.ixrilia.controller.DeviceFactoryLocator.getScanner().stopScan();
	}

	/** The UI activity the last call started, or null. */
	static ControllerActivity started() {
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started since the previous call.
		android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
	}

	/** What the UI shows: its visible texts and list items. */
	static String screen(ControllerActivity ui) {
		// The activity's layout is the first child of the content frame. Only its direct children
		// are read.
		ViewGroup layout = (ViewGroup) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			// Views that are gone or invisible are skipped, so the string shows only the current
			// step.
			if (view.getVisibility() != View.VISIBLE) continue;
			if (view instanceof TextView) shown.append(((TextView) view).getText()).append(" | ");
			if (view instanceof ListView) {
				for (int j = 0; j < ((ListView) view).getCount(); j++) shown.append(((ListView) view).getItemAtPosition(j)).append(" | ");
			}
		}
		return shown.toString();
	}

	static void expectScreen(ControllerActivity ui, String expected) throws Exception {
		// Polls up to 1000 times, 10 ms apart (about 10 s), running the main looper each round so
		// posted UI updates land. The final assert then shows the last screen if it never matched.
		for (int i = 0; i < 1000 && !screen(ui).equals(expected); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(expected, screen(ui));
	}

	static void choose(ControllerActivity ui, int option) {
		// Clicks list position option as a tap would, with no view and an id equal to the
		// position.
		ui.getListView().performItemClick(null, option, option);
	}

	/** Waits until the engine has received the given events (type, pressed, x, y, level, connected, expected). */
	void expectEngine(int[]... events) throws Exception {
		StringBuilder expected = new StringBuilder();
		for (int[] e : events) {
			expected.append(String.format("type=%d button=%d x=%d y=%d battery=%d connected=%d expected=%d -> false\n", e[0], e[1], e[2], e[3], e[4], e[5], e[6]));
		}
		// Each round appends newly logged text with the prefixes and controller=N parts removed.
		// It stops once the collected text is at least as long as expected, and the exact
		// comparison follows.
		Pad.await(() -> (engine += standin.Engine.take().replaceAll("engine: |PellatraInputModule.ixriliaControllerEvent | controller=\\d+", "")).length() >= expected.length());
		assertEquals(expected.toString(), engine);
		engine = "";
	}

	static int[] event(int... fields) {
		// Missing fields stay 0: event(IXRILIA_BUTTON_A, 1) means pressed is 1 and x, y, level,
		// connected and expected are 0.
		int[] all = new int[7];
		System.arraycopy(fields, 0, all, 0, fields.length);
		return all;
	}

	/** connectIxrilia, as the engine starts the controller, and through the UI: the search finds the pad, which is chosen and connects. */
	ControllerActivity connect() throws Exception {
		PellatraInputModule.getInstance().connectIxrilia();
		ControllerActivity ui = started();
		assertEquals("Game controller | Searching for devices... | Cancel | ", screen(ui));
		pad.discover(true);
		// A pad without a name is listed under Pad.ADDRESS.
		String shown = pad.name != null ? pad.name : Pad.ADDRESS;
		expectScreen(ui, "Game controller | " + shown + " | ");
		pad.declare(true);
		choose(ui, 0);
		assertEquals("Game controller | Connecting to " + shown + "... | ", screen(ui));
		expectScreen(ui, "Game controller | Connected to " + shown + ". | ");
		// Two seconds of looper time let the delayed close run after the success message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ui.isFinishing());
		// A connection reaches the engine as an IXRILIA_DISCONNECT-type event with connected set
		// to 1.
		expectEngine(event(IXRILIA_DISCONNECT, 0, 0, 0, 0, 1, 0));
		assertEquals("connected ", app.toString());
		return ui;
	}

	@Test
	public void controllerEventsReachTheEngineAndTheApplication() throws Exception {
		connect();
		pad.buttons(0);
		pad.buttons();
		// buttons(0) presses the first button, and buttons() with none releases it: A pressed,
		// then A released.
		expectEngine(event(IXRILIA_BUTTON_A, 1), event(IXRILIA_BUTTON_A, 0));
		int[][] moves = { { 127, 0x80 }, { 0, 0 }, { 0x80, 127 }, { 0, 0 }, { 127, 0x80 }, { 0x80, 127 } };
		// Raw stick values 127 and 0x80 scale to 100 and -100. A positive x is right and a
		// negative y is up, as the expected events show.
		for (int[] move : moves) pad.packet(0x08, 5, 0, move[0], move[1]);
		// Each move reports the scaled position first, then direction changes for x and then for
		// y. A centred stick reports 0, 0 and releases whatever was held.
		expectEngine(event(IXRILIA_JOYSTICK, 0, 100, -100), event(IXRILIA_JOYSTICK_RIGHT, 1), event(IXRILIA_JOYSTICK_UP, 1),
				event(IXRILIA_JOYSTICK), event(IXRILIA_JOYSTICK_RIGHT, 0), event(IXRILIA_JOYSTICK_UP, 0),
				event(IXRILIA_JOYSTICK, 0, -100, 100), event(IXRILIA_JOYSTICK_LEFT, 1), event(IXRILIA_JOYSTICK_DOWN, 1),
				event(IXRILIA_JOYSTICK), event(IXRILIA_JOYSTICK_LEFT, 0), event(IXRILIA_JOYSTICK_DOWN, 0),
				event(IXRILIA_JOYSTICK, 0, 100, -100), event(IXRILIA_JOYSTICK_RIGHT, 1), event(IXRILIA_JOYSTICK_UP, 1),
				// straight across: the held directions are released before the opposite ones are pressed
				event(IXRILIA_JOYSTICK, 0, -100, 100), event(IXRILIA_JOYSTICK_RIGHT, 0), event(IXRILIA_JOYSTICK_LEFT, 1),
				event(IXRILIA_JOYSTICK_UP, 0), event(IXRILIA_JOYSTICK_DOWN, 1));
		pad.packet(0x11, 4, 0, 50);
		// The battery level, 50, arrives in the level field.
		expectEngine(event(IXRILIA_BATTERY, 0, 0, 0, 50));
		// The controller's link is lost.
		pad.feed.close();
		// A lost link reports connected 0 and expected 0, and the application hears it as
		// disconnected.
		expectEngine(event(IXRILIA_DISCONNECT));
		assertEquals("connected disconnected ", app.toString());
	}

	@Test
	public void connectedMenuDisconnectsAndTogglesAutoConnect() throws Exception {
		connect();
		// Started while connected, the UI opens on the menu for a connected pad.
		input.startController();
		ControllerActivity ui = started();
		assertEquals("Game controller | Disconnect | Turn auto-connect off | ", screen(ui));
		choose(ui, 1);
		assertEquals("Game controller | Auto-connect is off. | OK | ", screen(ui));
		click(ui);
		// Option 1 turned auto-connect off, so after OK the same item offers to turn it on.
		assertEquals("Game controller | Disconnect | Turn auto-connect on | ", screen(ui));
		choose(ui, 0);
		assertEquals("Game controller | Disconnecting from Pad... | ", screen(ui));
		expectScreen(ui, "Game controller | Disconnected from Pad. | ");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Once the message time has passed, the menu for a disconnected pad appears.
		assertEquals("Game controller | Reconnect | Search for devices | Turn auto-connect on | ", screen(ui));
		// The reader ends when the stream does (Robolectric's socket does not end it on close).
		pad.feed.close();
		// A disconnect the user asked for reports expected=1, where a lost link reports 0.
		expectEngine(event(IXRILIA_DISCONNECT, 0, 0, 0, 0, 0, 1));
		assertEquals("connected disconnected ", app.toString());
	}

	@Test
	public void searchThatFindsNothingAndFailedConnectShowTheirMessages() throws Exception {
		input.startController();
		ControllerActivity ui = started();
		pad.discover(false);
		// An empty search shows a message. OK leads to the idle menu, whose first item starts a
		// new search.
		expectScreen(ui, "Game controller | No devices found. | OK | ");
		click(ui);
		assertEquals("Game controller | Search for devices | Turn auto-connect off | ", screen(ui));
		choose(ui, 0);
		pad.discover(true);
		expectScreen(ui, "Game controller | Pad | ");
		pad.socket.close(); // the controller does not answer
		choose(ui, 0);
		expectScreen(ui, "Game controller | Could not connect. | OK | ");
		click(ui);
		assertEquals("Game controller | Pad | ", screen(ui));
		// No connection formed, so nothing reached the engine.
		assertEquals("", standin.Engine.take());
	}

	@Test
	public void toggleUiResumeAndReleaseDoWhatTheirNamesSay() throws Exception {
		pad.name = null; // a device that gives no name is listed and connected under its address
		input.toggleUi();
		// With nothing connected, toggleUi starts no UI.
		assertNull(started());
		connect();
		// The game is back: the UI counts as hidden; the next toggle shows it.
		input.toggleUi();
		assertNull(started());
		input.toggleUi();
		assertEquals("Game controller | Disconnect | Turn auto-connect off | ", screen(started()));
		// Paused while the UI shows: the controller stays.
		input.resumeController();
		input.toggleUi();
		// Paused with the UI hidden: the controller lets go.
		input.resumeController();
		pad.feed.close();
		// Releasing with the UI hidden drops the link with expected=1.
		expectEngine(event(IXRILIA_DISCONNECT, 0, 0, 0, 0, 0, 1));
		input.releaseController();
		input.startController();
		// After release, starting the controller begins a fresh search.
		assertEquals("Game controller | Searching for devices... | Cancel | ", screen(started()));
	}

	static void click(ControllerActivity ui) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
		// The last child of the layout is the message's button (OK) on the screens where it is
		// clicked.
		layout.getChildAt(layout.getChildCount() - 1).performClick();
	}
}
