/*
 * Drives the Pellatra shell through a Robolectric-built MainActivity and checks, through the text
 * standin.Engine.take() returns, which engine calls each system event causes. Every test begins
 * with start(), which sets up the activity, runs the main looper until idle and discards the
 * launch lines, so each assertion sees only the test's own calls. The settings singleton outlives
 * every activity and test. A test that changes multi-touch or the accelerometer does so before
 * start(), and the @After method puts both back. Other modules are reached through their
 * getInstance singletons or through private fields read by reflection.
 */
package uk.co.pellatra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import uk.co.pellatra.angrywife.MainActivity;

/** The game shell's modules, called as the engine and the system call them. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
	/**
	 * The same instance serves every test and every activity. Its values are read when an activity
	 * is built, so a change only shows on the next start().
	 */
	private final PellatraSettingsModule settings = PellatraSettingsModule.getInstance();

	private static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs work posted during startup, so its engine calls are logged before the take that
		// follows.
		shadowOf(Looper.getMainLooper()).idle();
		// Launch produces bindModule and lifecycle lines. Dropping them here leaves later takes
		// holding only what the test itself caused.
		standin.Engine.take();
		return controller;
	}

	/**
	 * Puts back the values the other tests assume, multi-touch on and accelerometer off, because
	 * the settings singleton keeps whatever a test left.
	 */
	@After
	public void defaults() {
		settings.useMultiTouch(true);
		settings.useAccelerometer(false);
	}

	@Test
	public void keysSearchConsumedOthersToTheSystem() {
		MainActivity activity = start().get();
		// The engine answers false to every key below, yet search is consumed both down and up.
		// Other keys return the engine's false, so the system handles them.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Action 0 is ACTION_DOWN and 1 is ACTION_UP. The codes are KEYCODE_SEARCH 84, KEYCODE_A
		// 29 and KEYCODE_VOLUME_UP 24. chr is the event's unicode character, 97 for a and 0 for
		// keys without one.
		assertEquals("PellatraInputModule.keyEvent action=0 code=84 chr=0 -> false\n"
				+ "PellatraInputModule.keyEvent action=1 code=84 chr=0 -> false\n"
				+ "PellatraInputModule.keyEvent action=0 code=29 chr=97 -> false\n"
				+ "PellatraInputModule.keyEvent action=0 code=24 chr=0 -> false\n", standin.Engine.take());
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair in xy, timestamped now, with metaState 0
	 * and precision 1. Two pairs give a two-pointer event.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Ids are 0, 7, 14 and so on, unlike indices 0, 1, 2, so pointer= in the log tells
			// whether the shell passes ids or indices.
			ids[i].id = i * 7;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesAsFractionsPerPointerOrSingleTouchPixels() {
		MainActivity activity = start().get();
		View view = activity.findViewById(android.R.id.content);
		// The shell divides by these sizes, so layout must have given the content view a non-zero
		// size.
		float w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 4));
		// POINTER_DOWN for pointer index 1: 5 | 1 << 8 is 261. The multi-touch path logs only the
		// masked action, 5.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w / 2, h / 4, w / 4, h));
		// A two-pointer move yields one engine call per pointer, each with action 2.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w, h / 2, 0, h / 8));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, w, h / 2, 0, h / 8));
		// Multi-touch sends fractions of the view: w/2 is 0.5 and h/4 is 0.25. Pointer down and up
		// report only the pointer at the action's index (id 7, at w/4 and h, gives 0.25 and 1).
		// The move reports both pointers.
		assertEquals("PellatraInputModule.touchEvent action=0 x=0.5 y=0.25 pointer=0 -> false\n"
				+ "PellatraInputModule.touchEvent action=5 x=0.25 y=1 pointer=7 -> false\n"
				+ "PellatraInputModule.touchEvent action=2 x=1 y=0.5 pointer=0 -> false\n"
				+ "PellatraInputModule.touchEvent action=2 x=0 y=0.125 pointer=7 -> false\n"
				+ "PellatraInputModule.touchEvent action=6 x=0 y=0.125 pointer=7 -> false\n", standin.Engine.take());

		// The touch mode is fixed when the activity is built. Turning multi-touch back on right
		// after start() leaves this activity single-touch.
		settings.useMultiTouch(false);
		activity = start().get();
		settings.useMultiTouch(true);
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 12.7f, 34.2f, 56, 78));
		// Single-touch passes the raw action (261, index bits still set) and the first pointer's
		// pixels cut to whole numbers: 12.7 becomes 12 and 34.2 becomes 34.
		assertEquals("PellatraInputModule.touchEvent action=261 x=12 y=34 pointer=0 -> false\n", standin.Engine.take());
	}

	@Test
	public void accelerometerReachesTheEngineWhileSettingsAskForIt() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered on the shadow SensorManager so the shell finds an accelerometer to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		// With the setting off, the activity never registers as a listener.
		assertFalse(shadowOf(sensors).hasListener(start().get()));
		settings.useAccelerometer(true);
		ActivityController<MainActivity> controller = start();
		assertTrue(shadowOf(sensors).hasListener(controller.get()));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, -9.8f, 1 }).build());
		// The three axis values arrive unchanged: 0.5, -9.8 and 1.
		assertEquals("PellatraInputModule.accelerometerEvent x=0.5 y=-9.8 z=1 -> false\n", standin.Engine.take());
		controller.pause();
		// Pausing unregisters the activity, so no sensor events reach the engine while the game is
		// paused.
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
	}

	@Test
	public void lifecycleAndFocusReachTheEngine() {
		ActivityController<MainActivity> controller = start();
		controller.pause().stop().restart().resume().windowFocusChanged(false).windowFocusChanged(true).pause().stop().destroy();
		// Each system callback is forwarded once and in order. The restart path gives onRestart,
		// then onStart, then onResume. Focus changes pass their boolean.
		assertEquals("PellatraLifecycleModule.onPause\nPellatraLifecycleModule.onStop\nPellatraLifecycleModule.onRestart\n"
				+ "PellatraLifecycleModule.onStart\nPellatraLifecycleModule.onResume\n"
				+ "PellatraLifecycleModule.onFocusChange focus=false\nPellatraLifecycleModule.onFocusChange focus=true\n"
				+ "PellatraLifecycleModule.onPause\nPellatraLifecycleModule.onStop\nPellatraLifecycleModule.onDestroy\n",
				standin.Engine.take());
	}

	@Test
	public void rendererDrawsThroughTheEngineWithItsEsVersion() {
		MainActivity activity = start().get();
		// Private fields are read by reflection: glView from the activity, then GLSurfaceView's
		// own mEGLContextClientVersion and mRenderer. Version 2 means the view asked for an OpenGL
		// ES 2 context.
		GLSurfaceView view = ReflectionHelpers.getField(activity, "glView");
		assertEquals(2, (int) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		// Null GL and config objects are passed, so the test passes only if the renderer forwards
		// to the engine without using them.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 360);
		renderer.onDrawFrame(null);
		assertEquals("PellatraGraphicsModule.onSurfaceCreated\nPellatraGraphicsModule.onSurfaceChanged width=640 height=360\n"
				+ "PellatraGraphicsModule.onDrawFrame\n", standin.Engine.take());
	}

	@Test
	public void saveDataChecksLoadsAndReplaces() {
		start();
		PellatraSaveDataUtilityModule data = PellatraSaveDataUtilityModule.getInstance();
		assertFalse(data.checkGameData());
		// Before any save, checkGameData is false, yet a load still returns the length asked,
		// filled with zeros.
		assertArrayEquals(new byte[2], data.loadGameData(2));
		data.saveGameData(new byte[] { 1, 2, 3 });
		assertTrue(data.checkGameData());
		// A load pads to the length asked: 3 saved bytes with 4 asked gives {1, 2, 3, 0}.
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, data.loadGameData(4));
		data.saveGameData(new byte[] { 9 });
		// A save replaces the stored data rather than appending to it. After {9}, asking for 2
		// gives {9, 0}, not {1, 2}.
		assertArrayEquals(new byte[] { 9, 0 }, data.loadGameData(2));
	}

	@Test
	public void pcmStreamAndMusicFromAssets() {
		ActivityController<MainActivity> controller = start();
		PellatraAudioModule audio = ReflectionHelpers.getField(controller.get(), "audioModule");
		// Sets the platform minimum before initAudio asks for it. Both requests below, 2048 and
		// 8192, then return 4096.
		org.robolectric.shadows.ShadowAudioTrack.setMinBufferSize(4096);
		assertEquals(4096, audio.initAudio(22050, 1, 1, 2048));
		// A second initAudio keeps the first track: it stays mono at 22050 Hz despite the stereo
		// 44100 request.
		assertEquals(4096, audio.initAudio(44100, 2, 1, 8192));
		AudioTrack track = ReflectionHelpers.getField(audio, "audioTrack");
		assertEquals(1, track.getChannelCount());
		assertEquals(22050, track.getSampleRate());
		audio.startAudio();
		// With the track playing, the write reports a count that is not negative.
		assertTrue(audio.writeBuffer(new short[4096]) >= 0);
		audio.pauseAudio();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		audio.resumeAudio();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		controller.pause().stop().destroy();
		// Destroying the activity releases the track, which leaves it uninitialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every player reports a 1000 ms duration and a zero preparation delay, so loadMusic can
		// reach PREPARED without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps each created player's shadow in creation order, so players.get(1) is the one made
		// by the second load.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		audio.loadMusic("angrywife.midi", 0.5f, true);
		ShadowMediaPlayer music = players.get(0);
		assertEquals(ShadowMediaPlayer.State.PREPARED, music.getState());
		// The volume given to loadMusic, 0.5, is set on the player.
		assertEquals(0.5f, music.getLeftVolume(), 0);
		audio.playMusic();
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		audio.pauseMusic();
		assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
		audio.loadMusic("angrywife.midi", 1, false);
		// Loading again releases the earlier player, which ends in END, and creates a second
		// player.
		assertEquals(ShadowMediaPlayer.State.END, music.getState());
		audio.stopMusic();
		// stopMusic ends the current player, the second one.
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void keyboardToggles() {
		MainActivity activity = start().get();
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		PellatraInputModule.getInstance().toggleOnscreenKeyboard();
		// The first toggle shows the soft keyboard and sets the window's soft-input state to
		// always visible. The mask keeps the state bits and drops the adjust bits.
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
				activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
		PellatraInputModule.getInstance().toggleOnscreenKeyboard();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void analyticsSessionsAndEventsWithAndWithoutKey() {
		// Clearing the singleton makes the next activity initialize Flurry again. Clearing the
		// recorded calls makes the list below hold only this test's calls.
		ReflectionHelpers.setStaticField(PellatraFlurryModule.class, "instance", null);
		FlurryAgent.received.clear();
		ActivityController<MainActivity> controller = start();
		PellatraFlurryModule flurry = PellatraFlurryModule.getInstance();
		// The count limits the pairs sent: 2 sends n=1 and w=2 and drops x=3.
		flurry.sendFlurryEvent("level", new String[] { "n", "w", "x" }, new String[] { "1", "2", "3" }, 2);
		controller.pause().stop();
		// The session opens with the activity's class name and the key the app supplies at launch.
		// Stopping the activity ends the session.
		assertEquals(List.of("onStartSession uk.co.pellatra.angrywife.MainActivity key=YOUR_FLURRY_API_KEY",
				"logEvent level {n=1, w=2}", "onEndSession uk.co.pellatra.angrywife.MainActivity"), FlurryAgent.received);

		ReflectionHelpers.setStaticField(PellatraFlurryModule.class, "instance", null);
		FlurryAgent.received.clear();
		standin.Engine.take();
		// With the key EMPTY, the module still binds to the engine, but neither sessions nor
		// events reach Flurry.
		PellatraFlurryModule.getInstance().initialize(controller.get(), "EMPTY");
		PellatraFlurryModule.getInstance().sendFlurryEvent("level", new String[0], new String[0], 0);
		assertTrue(FlurryAgent.received.isEmpty());
		assertEquals("PellatraFlurryModule.bindModule\n", standin.Engine.take());
	}

	@Test
	public void adBannerHiddenUntilShownAndMoved() {
		MainActivity activity = start().get();
		PellatraAdMobModule ads = PellatraAdMobModule.getInstance();
		// createAdView binds the module and adds a RelativeLayout with id 42. The layout holds the
		// AdView and is hidden until setVisible(true).
		ads.createAdView(activity, "unit-1");
		assertEquals("PellatraAdMobModule.bindModule\n", standin.Engine.take());
		RelativeLayout banner = activity.findViewById(42);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		ads.setVisible(true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The default placement is bottom, centred. setLocation replaces both gravities.
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, banner.getGravity());
		ads.setLocation(Gravity.TOP, Gravity.LEFT);
		assertEquals(Gravity.TOP | Gravity.LEFT, banner.getGravity());
		ads.setVisible(false);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void activityResultReachesTheEngineThroughTheEmailModule() {
		MainActivity activity = start().get();
		Intent mail = new Intent(Intent.ACTION_SEND);
		activity.startActivityForResult(mail, 3);
		// Request code 3 and RESULT_OK (-1) arrive unchanged. data=intent shows a non-null result
		// intent was passed on.
		shadowOf(activity).receiveResult(mail, Activity.RESULT_OK, new Intent());
		assertEquals("PellatraEmailUtilityModule.handleActivityResult request=3 result=-1 data=intent\n", standin.Engine.take());
	}
}
