/*
 * Robolectric tests of AppWallInit against local web services started once for the class. The
 * wall's intent carries a row count and an API key. The tests read the offers the wall shows,
 * press its buttons or touch its icons, and check both the tracking pixel that OfferWall records
 * and the click URL the wall opens. load and hits poll because the wall's network work finishes
 * off the main thread; each polls at most 100 times at 50 ms intervals.
 */
package com.ixbero.appdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OfferWall;

@RunWith(RobolectricTestRunner.class)
public class AppWallInitTest {
	@BeforeClass
	public static void services() throws Exception {
		// Started once for every test; anAnswerItCannotReadClosesIt stops the services and
		// restarts them, so they must be running again when that test ends.
		standin.WebServices.start();
	}

	/**
	 * row sets how many offers come back, as the expected texts show: 3 gives Game 1 to Game 3.
	 */
	private static Intent offers(int row, String apiKey) {
		return new Intent(RuntimeEnvironment.getApplication(), AppWallInit.class)
				.putExtra("row", row).putExtra("apiKey", apiKey);
	}

	/** Starts the wall and waits until it shows its offers or finishes. */
	private static AppWallInit load(Intent intent) throws InterruptedException {
		// a device hands System's "android_id" on to Secure; Robolectric keeps them apart
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "dev42");
		// setup runs the activity through create, start and resume, up to its first layout.
		AppWallInit wall = Robolectric.buildActivity(AppWallInit.class, intent).setup().get();
		ViewGroup content = wall.findViewById(android.R.id.content);
		// Stops as soon as content appears or the wall closes; idle runs the main looper's queued
		// work, so results posted from background work take effect.
		for (int i = 0; i < 100 && content.getChildCount() == 0 && !wall.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return wall;
	}

	/** The tracking hits, once the pixel sent in the background has arrived. */
	private static List<String> hits() throws InterruptedException {
		List<String> hits = OfferWall.take();
		// Keeps taking until a hit shows up, at most 100 rounds of 50 ms.
		for (int i = 0; i < 100 && hits.isEmpty(); i++) {
			Thread.sleep(50);
			hits = OfferWall.take();
		}
		return hits;
	}

	/**
	 * Walks depth-first in child order, so the found list follows the screen order the assertions
	 * expect.
	 */
	private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		// Buttons are TextViews, so their labels ("Get It", "Skip") appear among the texts.
		for (TextView view : all(activity.findViewById(android.R.id.content), TextView.class, new ArrayList<>())) texts.add(view.getText().toString());
		return texts;
	}

	@Test
	public void closesAtOnceWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the wall has to finish in create without loading anything.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Only create runs here, so the decision to finish is made there.
		AppWallInit wall = Robolectric.buildActivity(AppWallInit.class, offers(3, "KEY")).create().get();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void getItSendsThePixelAndOpensTheTrackingUrl() throws Exception {
		AppWallInit wall = load(offers(3, "KEY"));
		assertEquals(Arrays.asList("Game 1", "FREE", "Get It", "Free game 1 of 3 offered to KEY's players.",
				"Game 2", "FREE", "Get It", "Free game 2 of 3 offered to KEY's players.",
				"Game 3", "FREE", "Get It", "Free game 3 of 3 offered to KEY's players.", "Skip"), texts(wall));
		// Discards the hits recorded while the offers loaded, so the next check sees only the
		// click's pixel.
		OfferWall.take();
		// The buttons, in order, are three Get It buttons and then Skip; index 1 is the second
		// offer, hence offer=2 in both URLs.
		all(wall.findViewById(android.R.id.content), Button.class, new ArrayList<>()).get(1).performClick();
		// The pixel carries the device id dev42 set in load, even though useDeviceId is off.
		assertEquals(Arrays.asList("/offer/pixel?apikey=KEY&offer=2&device_id=dev42"), hits());
		// With the flags off, the click URL carries only the key and the offer.
		assertEquals("http://offers.example/offer/click?apikey=KEY&offer=2", shadowOf(wall).getNextStartedActivity().getDataString());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void iconTouchPutsTheIdsTheFlagsAskFor() throws Exception {
		// These are static flags shared across tests; the finally below turns them off so other
		// tests see the defaults.
		AppWallInit.useDeviceId = AppWallInit.useImei = true;
		try {
			// Reading the IMEI needs READ_PHONE_STATE; once it is granted, the shadow
			// TelephonyManager reports 353.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("353");
			AppWallInit wall = load(offers(2, "KEY"));
			OfferWall.take();
			// A lone ACTION_DOWN on the first offer's icon counts as a click on offer 1.
			all(wall.findViewById(android.R.id.content), WebView.class, new ArrayList<>()).get(0)
					.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(Arrays.asList("/offer/pixel?apikey=KEY&offer=1&device_id=dev42"), hits());
			// With both flags on, the click URL gains device_id from Settings and imei from the
			// phone.
			assertEquals("http://offers.example/offer/click?apikey=KEY&offer=1&device_id=dev42&imei=353",
					shadowOf(wall).getNextStartedActivity().getDataString());
			assertTrue(wall.isFinishing());
		} finally {
			AppWallInit.useDeviceId = AppWallInit.useImei = false;
		}
	}

	@Test
	public void skipCloses() throws Exception {
		AppWallInit wall = load(offers(1, "KEY"));
		List<Button> buttons = all(wall.findViewById(android.R.id.content), Button.class, new ArrayList<>());
		// Skip is the last button.
		buttons.get(buttons.size() - 1).performClick();
		assertTrue(wall.isFinishing());
		// Skip opens no other activity.
		assertEquals(null, shadowOf(wall).getNextStartedActivity());
	}

	@Test
	public void anAnswerItCannotReadClosesIt() throws Exception {
		// Here the service's answer is one the wall cannot read, so it closes without adding any
		// view.
		AppWallInit wall = load(offers(3, ""));
		assertTrue(wall.isFinishing());
		assertEquals(0, ((ViewGroup) wall.findViewById(android.R.id.content)).getChildCount());
		// the reachability check's host refuses: the wall closes too
		standin.WebServices.stop();
		// The restart in the finally keeps the services up for the tests that run after this one.
		try {
			assertTrue(load(offers(3, "KEY")).isFinishing());
		} finally {
			standin.WebServices.start();
		}
	}
}
