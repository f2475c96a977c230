package com.torvaren.API;

import static com.torvaren.API.Client.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.pellatra.android.PellatraActivity;
import uk.co.pellatra.android.PellatraInfinitGameModule;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionApiTest {
	/** The InfinitGame module as the engine reaches it: login at start, customer status, score, the menu. */
	@Test
	public void logsInSendsScoreOpensMenu() throws Exception {
		account("C", "engine@example.com");
		// The first call's result is dropped. This way the later take only has to show what
		// initialize records.
		standin.Engine.take();
		PellatraActivity game = Robolectric.buildActivity(PellatraActivity.class).setup().get();
		PellatraInfinitGameModule module = PellatraInfinitGameModule.getInstance();
		module.initialize(game);
		assertTrue(standin.Engine.take().contains("PellatraInfinitGameModule.bindModule"));
		assertTrue(module.checkCustomerStatus());
		// Setting gameId makes sendScore and the leaderboard query below use the same game.
		AppState.subscriptionApi.gameId = "score-game";
		module.sendScore(4200);
		// The leaderboard is read straight from the service to see what sendScore stored. A "me"
		// of 1 marks this device's player.
		JSONObject board = JsonHttpClient.fetchJson("http://api.playhub.example/getLeaderboard.php?gameid=score-game");
		JSONObject row = board.getJSONArray("leaderboard").getJSONObject(0);
		assertEquals(4200, row.getInt("score"));
		assertEquals(1, row.getInt("me"));
		module.showInfinitGamePopup();
		assertEquals(ViewMenu.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quietLoginWithoutNetworkShowsNoInternet() throws Exception {
		newDevice();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set to disconnected, so refresh finds no network and shows the
		// no_internet dialog.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(AppState.instance.refresh(null, null));
		assertEquals(string(R.string.no_internet), message(dialog()));
		// A device without a mobile radio has no mobile network info.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(AppState.instance.refresh(null, null));
	}

	/** The service stops answering: the login ends after the retries, the score call returns, the email's sync is told failed. */
	@Test
	public void unreachableServiceEndsAfterTheRetries() throws Exception {
		newDevice();
		SubscriptionApi api = AppState.subscriptionApi;
		api.runBuyProcess();
		Dialog email = dialog();
		((EditText) email.findViewById(R.id.email_field)).setText("away@example.com");
		String service = SubscriptionApi.baseUrl;
		// Nothing answers on this host and port. The finally block restores the URL so later tests
		// reach the service.
		SubscriptionApi.baseUrl = "http://api.service.example:81";
		try {
			assertTrue(AppState.instance.refresh(null, null));
			AppState.instance.submitScore(10, null);
			email.findViewById(R.id.validate_button).performClick();
			// Waits for the progress dialog to close after the login retries, for up to 5 s.
			until(() -> !api.progressDialog.isShowing());
		} finally {
			SubscriptionApi.baseUrl = service;
		}
		// The status stays NC, and the latest dialog reports the failed sync.
		assertEquals("NC", AppState.instance.getCustomerStatus());
		assertEquals(string(R.string.sync_failed), message(dialog()));
	}

	/** The buy process of a new player asks the email (rule and messages), syncs, subscribes. */
	@Test
	public void buyProcessAsksEmailThenSubscribes() throws Exception {
		SubscriptionApi api = account("NC", null);
		// The count before the call shows that runBuyProcess opens exactly one new dialog, the
		// email dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		api.runBuyProcess();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		Dialog email = dialog();
		EditText field = email.findViewById(R.id.email_field);
		email.findViewById(R.id.validate_button).performClick();
		// An empty field gives email_empty and keeps the dialog open. "nobody@nowhere" has no dot
		// after the @, so it gives email_invalid.
		assertEquals(string(R.string.email_empty), text(email.findViewById(R.id.email_message).getRootView(), R.id.email_message));
		assertTrue(email.isShowing());
		field.setText("nobody@nowhere");
		email.findViewById(R.id.validate_button).performClick();
		assertEquals(string(R.string.email_invalid), text(email.findViewById(R.id.email_message).getRootView(), R.id.email_message));
		int alarmsBefore = alarms();
		field.setText("Buyer@Example.com ");
		email.findViewById(R.id.validate_button).performClick();
		assertFalse(email.isShowing());
		assertEquals(string(R.string.sync_progress), message(dialog()));
		until(() -> string(R.string.sync_complete).equals(message(dialog())));
		assertEquals(string(R.string.sync_complete), message(dialog()));
		// A completed sync schedules one alarm and moves the account to CNR.
		assertEquals(alarmsBefore + 1, alarms());
		assertEquals("CNR", api.getAccountStatus());
		api.quietLogin(null, null);
		assertEquals("buyer@example.com", api.emailAddress);
		// The dates are compared as strings. This works as a date check only when their text order
		// matches time order.
		assertTrue(api.getSubscriptionEnd().compareTo(api.getSubscriptionStart()) > 0);
	}

	@Test
	public void buyProcessOfCustomerWithEmailSubscribesWithoutDialogs() throws Exception {
		SubscriptionApi api = account("CE", "twice@example.com");
		assertEquals("CE", api.getAccountStatus());
		int shown = ShadowDialog.getShownDialogs().size();
		api.runBuyProcess();
		// A CE account already has an email, so the buy process opens no dialog and moves the
		// status to CNR.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		api.quietLogin(null, null);
		assertEquals("CNR", api.getAccountStatus());
	}

	@Test
	public void emailRule() {
		// A trailing space passes, but a space inside fails. An address needs text before the @
		// and a domain with a dot that has text on both sides.
		for (String good : new String[] { "a@b.co", "first.last@mail.example.org", "a@b.co " }) {
			assertTrue(good, SubscriptionApi.isValidEmail(good));
		}
		for (String bad : new String[] { "", " ", "ab.co ", "ab.co", "@b.co", "a@", "a@b", "a@b.", "a @b.co" }) {
			assertFalse(bad, SubscriptionApi.isValidEmail(bad));
		}
	}

	/** Parsing: the email of another account brings that account's player (20002) to this device. */
	@Test
	public void emailOfAnotherAccountTakesItOver() throws Exception {
		// The first device makes a full C account. The second device is NC with a different player
		// id until it enters the first account's email.
		SubscriptionApi first = account("C", "owner@example.com");
		assertEquals("C", first.getAccountStatus());
		assertNotNull(first.avatarImage);
		String player = player();
		SubscriptionApi second = account("NC", null);
		assertNotEquals(player, player());
		second.changeEmail("owner@example.com");
		assertEquals("C", second.getAccountStatus());
		assertEquals("Cat", second.displayName);
		assertEquals("30", second.userAge);
		// After the takeover this device holds the first account's player id, nickname and age.
		assertEquals(player, player());
		second.quietLogin(null, null);
		assertEquals("owner@example.com", second.emailAddress);
	}
}
