/*
 * Every request is built by request and passed to send. send runs it at once when the market
 * binder is known, or else binds and queues it for onServiceConnected to drain. execute makes the
 * synchronous call and routes its answer by request name to ObserverRegistry. The binder, the
 * queue and the open purchase ids are static, so separate instances, such as one made by
 * ProductManager and one started by the system, share them.
 */
package com.torvaren.API;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.market.billing.remote.MarketBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductManager's link to the market's billing service: binds to it and sends its requests
 * (queued until bound), handing the answers on through ObserverRegistry (billing support, the
 * purchase intent of REQUEST_PURCHASE). The market's notices start this service through
 * BillingReceiver: the RESPONSE_CODE of a purchase request goes to the observer; a new order's
 * notification id is looked up (GET_PURCHASE_INFORMATION), and its PURCHASE_STATE_CHANGED recorded
 * (ObserverRegistry$1) and confirmed.
 */
public class BillingService extends Service implements ServiceConnection {
	static final String GET_PURCHASE_INFORMATION = "com.torvaren.API.GET_PURCHASE_INFORMATION";
	private static final String TAG = "InfinitGameBilling";
	private static MarketBillingService market;
	private static final LinkedList<Bundle> pending = new LinkedList<Bundle>();
	/**
	 * Ids of purchases whose screen was launched here; a RESPONSE_CODE broadcast is passed on only
	 * for an id found in this set, and that id is then removed.
	 */
	private static final HashSet<Long> purchaseRequests = new HashSet<Long>();
	private boolean bound;

	/** For a service made by ProductManager rather than by the system. */
	public void attach(Activity activity) {
		// Gives the instance a context, which getPackageName, bindService and unbindService need.
		attachBaseContext(activity);
	}

	/** True when the check went out; its answer reaches the observer's onSupportChecked. */
	public boolean isBillingSupported() {
		return send(request("CHECK_BILLING_SUPPORTED"));
	}

	public boolean requestPurchase(String productId, String payload) {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		request.putString("DEVELOPER_PAYLOAD", payload);
		return send(request);
	}

	public void unbind() {
		if (bound) {
			unbindService(this);
			bound = false;
			// Cleared together with the binding, so the next send binds again instead of calling a
			// released binder.
			market = null;
		}
	}

	private Bundle request(String name) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", name);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());
		return request;
	}

	private boolean send(Bundle request) {
		if (market != null) {
			return execute(request);
		}
		// Binding is attempted only while unbound; calls made while a bind is in progress just
		// join the queue.
		if (!bound) {
			bound = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					this, Context.BIND_AUTO_CREATE);
		}
		if (bound) {
			pending.add(request);
		}
		// True means sent or queued; if binding fails, the request is dropped and false is
		// returned.
		return bound;
	}

	private boolean execute(Bundle request) {
		try {
			Bundle response = market.sendBillingRequest(request);
			String name = request.getString("BILLING_REQUEST");
			// The market answers synchronously; for a purchase, this code covers only the request,
			// and the outcome arrives later as a RESPONSE_CODE broadcast.
			Consts.ResponseCode code = Consts.ResponseCode.fromInt(response.getInt("RESPONSE_CODE"));
			Log.i(TAG, name + ": " + code);
			if ("CHECK_BILLING_SUPPORTED".equals(name)) {
				ObserverRegistry.setEnabled(code == Consts.ResponseCode.RESULT_OK);
			} else if ("REQUEST_PURCHASE".equals(name) && response.getParcelable("PURCHASE_INTENT") != null) {
				purchaseRequests.add(response.getLong("REQUEST_ID"));
				ObserverRegistry.dispatchIntent((PendingIntent) response.getParcelable("PURCHASE_INTENT"), new Intent());
			} else if ("REQUEST_PURCHASE".equals(name)) {
				ObserverRegistry.dispatchEvent(code);
			}
			return true;
		} catch (RemoteException e) {
			Log.w(TAG, "market billing service failed: " + e);
			// Forgetting the binder stops the drain loop, leaving the rest queued until
			// onServiceConnected runs again.
			market = null;
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		market = MarketBillingService.Stub.asInterface(service);
		while (market != null && !pending.isEmpty()) {
			execute(pending.remove());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		market = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// Broadcasts for purchases not launched by this process are ignored.
			if (purchaseRequests.remove(intent.getLongExtra("request_id", -1L))) {
				ObserverRegistry.dispatchEvent(Consts.ResponseCode.fromInt(
						intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else if (GET_PURCHASE_INFORMATION.equals(action)) {
			Bundle request = request("GET_PURCHASE_INFORMATION");
			// A fresh random nonce goes with each lookup of the one notification id received.
			request.putLong("NONCE", new Random().nextLong());
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			send(request);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			try {
				JSONArray orders = new JSONObject(intent.getStringExtra("inapp_signed_data")).getJSONArray("orders");
				ArrayList<String> notifyIds = new ArrayList<String>();
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					// Each order is handed to its own new thread, with orderId and
					// developerPayload optional and the other fields required. A missing required
					// field throws and skips the remaining orders, the confirmation included.
					new Thread(new ObserverRegistry$1(this, order.optString("orderId"), order.getString("productId"),
							Consts.Callback.fromInt(order.getInt("purchaseState")), order.getLong("purchaseTime"),
							order.optString("developerPayload"))).start();
					if (order.has("notificationId")) {
						notifyIds.add(order.getString("notificationId"));
					}
				}
				// Confirmed, the market stops sending these orders' notices again.
				if (!notifyIds.isEmpty()) {
					Bundle confirm = request("CONFIRM_NOTIFICATIONS");
					confirm.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
					send(confirm);
				}
			} catch (JSONException e) {
				Log.w(TAG, "purchase state: " + e);
			}
		}
		// The system will not recreate the service after killing it; the market's next broadcast
		// starts it again.
		return START_NOT_STICKY;
	}
}
