package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.market.billing.remote.MarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the market app's in-app billing service, which cannot be had here. It answers the
 * requests an app's billing service sends through MarketBillingService (stubs/java) and later
 * broadcasts its notices to the app (RESPONSE_CODE with the request id, IN_APP_NOTIFY with the
 * notification id of a new order, PURCHASE_STATE_CHANGED with the orders signed by its own key
 * pair). Notices wait until settle(), the device's turn, delivers them and runs the services the
 * app's receivers start (one instance a class, started once per intent). It answers unpaid:
 * billing is supported, a restore finds nothing, a purchase is cancelled; only pay(productId), a
 * test's own call, makes the next purchase of that product paid.
 */
public final class Market extends MarketBillingService.Stub {
	public static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	/** The market app's package, which the bind intent names (Robolectric binds no implicit intent). */
	public static final String PACKAGE = "com.android.vending";
	/** Request, notification and order ids, unique in the test JVM like the market's own. */
	private static long lastId = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayDeque<Runnable> notices = new ArrayDeque<>();
	private final KeyPair keys;
	private final Set<String> paying = new HashSet<>();
	private final List<JSONObject> orders = new ArrayList<>();
	/** Every request the app sent, and the notification ids it confirmed. */
	public final List<Bundle> requests = new ArrayList<>();
	public final List<String> confirmed = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/**
	 * The real market signs with the developer account's key pair, whose public half ships in the
	 * app. This stub makes a fresh 1024-bit RSA pair for each instance, so the app must be given
	 * publicKey() of this very Market for its signature check to pass.
	 */
	public Market() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	/** The device's part: the app's bind intent reaches this market. */
	public Market bind() {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage(PACKAGE),
				new ComponentName(PACKAGE, "MarketBillingService"), this);
		return this;
	}

	/** The public half of the signing key, X.509 in Base64, for the app. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** The next purchase of productId to end is paid. */
	public void pay(String productId) {
		paying.add(productId);
	}

	/** A purchase made in the market itself (not through the app): an order and its notice. */
	public void purchase(String productId, String payload) {
		order(productId, payload);
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		String what = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		if ("CHECK_BILLING_SUPPORTED".equals(what)) {
			return response;
		}
		final long id = ++lastId;
		response.putLong("REQUEST_ID", id);
		int code = 0;
		if ("REQUEST_PURCHASE".equals(what)) {
			// In the real market this PendingIntent opens the market's checkout screen, and the
			// user's choice ends the purchase. Here no screen answers the CHECKOUT action, so
			// launching it changes nothing.
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(app, (int) id,
					new Intent("com.android.vending.billing.CHECKOUT").putExtra("request_id", id),
					PendingIntent.FLAG_IMMUTABLE));
			final String productId = request.getString("ITEM_ID");
			final String payload = request.getString("DEVELOPER_PAYLOAD");
			// The checkout ends on the next turn: paid only if the test said so.
			notices.add(() -> respond(id, order(productId, payload) ? 0 : 1));
			return response;
		} else if ("GET_PURCHASE_INFORMATION".equals(what)) {
			List<String> ids = Arrays.asList(request.getStringArray("NOTIFY_IDS"));
			JSONArray found = new JSONArray();
			for (JSONObject order : orders) {
				if (ids.contains(order.optString("notificationId"))) {
					found.put(order);
				}
			}
			stateChanged(request.getLong("NONCE"), found);
		} else if ("RESTORE_TRANSACTIONS".equals(what)) {
			JSONArray found = new JSONArray();
			for (JSONObject order : orders) {
				if (order.optInt("purchaseState") == 0) {
					found.put(copyWithout(order, "notificationId"));
				}
			}
			if (found.length() > 0) {
				stateChanged(request.getLong("NONCE"), found);
			}
		} else if ("CONFIRM_NOTIFICATIONS".equals(what)) {
			confirmed.addAll(Arrays.asList(request.getStringArray("NOTIFY_IDS")));
		} else {
			code = 5; // RESULT_DEVELOPER_ERROR
		}
		final int result = code;
		notices.add(() -> respond(id, result));
		return response;
	}

	private boolean order(String productId, String payload) {
		boolean paid = paying.remove(productId);
		JSONObject order = new JSONObject();
		try {
			order.put("notificationId", "notify-" + ++lastId).put("orderId", "order-" + ++lastId)
					.put("productId", productId).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", paid ? 0 : 1).put("developerPayload", payload);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		orders.add(order);
		notices.add(() -> deliver(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", order.optString("notificationId"))));
		return paid;
	}

	private void respond(long requestId, int responseCode) {
		deliver(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private void stateChanged(long nonce, JSONArray found) {
		try {
			String data = new JSONObject().put("nonce", nonce).put("orders", found).toString();
			notices.add(() -> deliver(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", data).putExtra("inapp_signature", sign(data))));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base64 of the SHA1withRSA signature of data with this market's private key. */
	public String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject copyWithout(JSONObject order, String name) {
		try {
			JSONObject copy = new JSONObject(order.toString());
			copy.remove(name);
			return copy;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's turn, called by the test (not from a looper task): runs the main looper's tasks,
	 * the services the app started and this market's notices, one at a time, until none is left.
	 */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null || !notices.isEmpty()) {
			if (started == null) {
				notices.poll().run();
			} else if (started.getComponent() != null) { // Robolectric lists the bind intents too
				start(started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void deliver(Intent notice) {
		app.sendBroadcast(notice.setPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		service.withIntent(intent).startCommand(0, ++startId);
	}
}
