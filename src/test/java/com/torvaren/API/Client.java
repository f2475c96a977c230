package com.torvaren.API;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The tests' device and their ways into the InfinitGame client, as the game and the user reach it. */
final class Client {
	/** A new device (its own ANDROID_ID) whose game activity logs in, as initialize does. */
	static Activity newDevice() throws Exception {
		// The services are started before AppState is built, since building it logs in.
		standin.WebServices.start();
		// A new random id per call makes each call a separate device. The account-takeover test
		// depends on this.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		// These statics are cleared so nothing from an earlier device carries over into the new
		// one.
		AppState.instance = null;
		AppState.avatarBitmap = null;
		AppState.pendingAvatar = null;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The object itself is dropped. Tests read what it sets up through AppState's static
		// fields.
		new AppState(game);
		return game;
	}

	/** An account of the given status for a new device, made through the client's own calls. */
	static SubscriptionApi account(String status, String email) throws Exception {
		newDevice();
		SubscriptionApi api = AppState.subscriptionApi;
		// The statuses build on each other. NC only logs in. CE adds an email and a status check.
		// CNR also runs the buy process. C also uploads a profile.
		if (!status.equals("NC")) {
			api.changeEmail(email);
			api.checkUserStatus();
		}
		if (status.equals("CNR") || status.equals("C")) {
			api.runBuyProcess();
		}
		if (status.equals("C")) {
			// The profile is posted straight to AppState.uploadPath on the client's own
			// httpClient, with a blue picture as img. consumeContent reads off the response body.
			HttpPost post = new HttpPost(SubscriptionApi.baseUrl + AppState.uploadPath);
			post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("email", email), new BasicNameValuePair("age", "30"),
					new BasicNameValuePair("gender", "Female"), new BasicNameValuePair("nickname", "Cat"),
					new BasicNameValuePair("img", ImageEncoder.encode(png(Color.BLUE))))));
			SubscriptionApi.httpClient.execute(post).getEntity().consumeContent();
		}
		// A final login with null arguments reloads the account, so the returned api shows the
		// status reached.
		api.quietLogin(null, null);
		return api;
	}

	/** A picture of one colour, as PNG. */
	static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The player id the client keeps in the default preferences. */
	static String player() {
		// Returns the empty string when no player id is stored yet.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("player_id", "");
	}

	/**
	 * Polls for up to 200 × 25 ms, which is 5 s. Unlike Pad.await it does not assert, so callers
	 * check the result themselves. The last idle runs work posted by the step that made done true.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog dialog() {
		// This is the latest dialog shown by any code, and it is null if none has been shown.
		return ShadowDialog.getLatestDialog();
	}

	static String message(Dialog dialog) {
		// Works only for dialogs that have the standard message view. Without it, findViewById
		// returns null and the cast text lookup throws.
		return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	static String text(View root, int id) {
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int alarms() {
		// Tests compare this count before and after an action to see whether it scheduled a new
		// alarm.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
