package uk.co.pellatra.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import java.util.UUID;

public final class LicenseManager {
	private static LicenseManager instance = null;
	private PellatraActivity activity = null;
	private LicenseChecker checker;
	private Handler handler = null;
	public AESObfuscator validator;
	private LicenseCheckerCallback callback;

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static LicenseManager getInstance() {
		if (instance == null)
			instance = new LicenseManager();
		return instance;
	}

	/**
	 * Id 1 builds the unlicensed prompt with buy and quit buttons, id 2 a checking notice with no
	 * buttons; any other id returns null.
	 */
	public final Dialog createDialog(int id) {
		StringResolver sr = StringResolver.getInstance();
		Dialog dialog = null;

		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(activity).setTitle(
					sr.getStringByName("unlicensed_dialog_title")).setMessage(
					sr.getStringByName("unlicensed_dialog_body")).setPositiveButton(
					sr.getStringByName("buy_button"), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog1, int which) {
							// Opens the app's Market listing by package name, then finishes the
							// activity.
							Intent intent = new Intent("android.intent.action.VIEW",
									Uri.parse("http://market.android.com/details?id="
											+ activity.getPackageName()));
							activity.startActivity(intent);
							activity.finish();
						}
					}).setNegativeButton(sr.getStringByName("quit_button"),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog1, int which) {
							activity.finish();
						}
					}).create();

			break;
		case 2:

			dialog = new AlertDialog.Builder(activity).setTitle(
					sr.getStringByName("checking_license")).setMessage(
					sr.getStringByName("checking_license_body")).create();

			break;

		}

		return dialog;

	}

	public final void start(PellatraActivity activity1, String rsaPublicKey, byte[] salt) {

		activity = activity1;

		// Handler and callback survive repeated start calls; the callback is recreated only after
		// stop has cleared it.
		if (handler == null)
			handler = new Handler();
		if (callback == null)
			callback = new LicenseCallback();

		String deviceId = Settings.Secure.getString(activity1.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// The key comes from salt, package name and device id, which must match those used when
		// the cache was written for isLicensed to succeed.
		validator = new AESObfuscator(salt, activity1.getPackageName(), deviceId);

		if (!isLicensed()) {

			checker = new LicenseChecker(activity1, new ServerManagedPolicy(activity1, validator),
					rsaPublicKey);
			checker.checkAccess(callback);

		} else {
			if (activity1 != null) {
				activity1.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						activity.exit();
					}
				});
			}
		}

	}

	/**
	 * Acts only if a check was started; dropping the callback makes the next start create a fresh
	 * one.
	 */
	public final void stop() {
		if (checker != null) {
			callback = null;
			checker.onDestroy();
			checker = null;
		}
	}

	public final boolean isLicensed() {

		boolean isLicensed = false;

		SharedPreferences prefs = activity.getSharedPreferences("LicenseCheck",
				Context.MODE_PRIVATE);

		String uuid = "";
		String obFuUUID = "";
		// Both keys must exist; with either missing the result is false without any decoding.
		boolean hasUUID = (prefs.contains("AccessKey")) && (prefs.contains("ObFuAccessKey"));

		if (hasUUID) {

			uuid = prefs.getString("AccessKey", "");
			obFuUUID = prefs.getString("ObFuAccessKey", "");

			try {
				if (uuid.equals(validator.unobfuscate(obFuUUID))) {
					isLicensed = true;
				}
			} catch (ValidationException e) {
				e.printStackTrace();
			}

		}

		return isLicensed;

	}

	private final class LicenseCallback implements LicenseCheckerCallback {

		@Override
		public final void allow() {

			SharedPreferences prefs = activity.getSharedPreferences(
					"LicenseCheck", Context.MODE_PRIVATE);

			SharedPreferences.Editor map = prefs.edit();

			String uuid = "";
			String obFuUUID = "";

			UUID uuidGenerator = UUID.randomUUID();

			uuid = uuidGenerator.toString();

			// Each key is written only when missing, so an existing pair is kept.
			if (!prefs.contains("AccessKey")) {
				map.putString("AccessKey", uuid);
				map.commit();
			}
			if (!prefs.contains("ObFuAccessKey")) {
				obFuUUID = validator.obfuscate(uuid);
				map.putString("ObFuAccessKey", obFuUUID);
				map.commit();
			}

			// Skipped when the activity is already finishing.
			if (!activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						activity.exit();
					}
				});
			}

		}

		@Override
		public final void dontAllow() {

			// A cached pair that checks out takes precedence over the refusal and runs exit as on
			// allow.
			if (isLicensed()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						activity.exit();
					}
				});

				return;
			}

			if (!activity.isFinishing()) {
				// Dialog 1 is the unlicensed prompt built by createDialog.
				activity.showDialog(1);
			}
		}

		/**
		 * Handled exactly like a refusal.
		 */
		@Override
		public final void c() {
			dontAllow();
		}

	}

}
