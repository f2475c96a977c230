/*
 * Runs in-app billing against the Market billing service. Intents arriving through onStartCommand
 * are dispatched by action into confirmation, purchase-information and response-code handling,
 * while signed purchase-state data is verified and each purchase is stored and reported on its own
 * thread. Every outgoing call is a BillingRequest subclass whose submit tries to execute at once
 * and, when no remote binder is held, queues itself and binds; onServiceConnected then drains that
 * queue in order. The binder, the queue and the request-id map are static and shared by all
 * instances, and a request that gets back a non-negative id stays in the map until its
 * response-code intent arrives.
 */
package uk.co.pellatra.android;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

	private static final String LOG_TAG = "BillingService";
	/**
	 * Set when the binding connects and cleared on disconnect or on a remote exception; while it
	 * is null tryExecute fails, so requests queue and rebind.
	 */
	private static MarketBillingService marketService = null;

	/**
	 * Requests waiting for a binding, in submit order; drained head-first by onServiceConnected.
	 */
	private static LinkedList pendingRequests = new LinkedList();

	/**
	 * Maps an id returned by the remote service to the request that got it, so the later
	 * RESPONSE_CODE intent can be routed back; entries are removed when that intent arrives.
	 */
	private static HashMap requestsById = new HashMap();

	/**
	 * Verifies the signed data, stores and reports each purchase on a background thread, then
	 * confirms all collected notification ids in one request; nothing at all happens when
	 * verifyPurchase returns null.
	 */
	private void processPurchaseData(int startId, String signedData, String signature) {
		ArrayList purchases = PurchaseSecurity.verifyPurchase(signedData, signature);
		if (purchases != null) {
			ArrayList notifyIds = new ArrayList();
			Iterator iterator = purchases.iterator();
			while (true) {
				if (iterator.hasNext()) {
					PurchaseSecurity.VerifiedPurchase purchase = (PurchaseSecurity.VerifiedPurchase) iterator.next();
					// Purchases without a notification id are still stored and reported but are
					// left out of the confirmation.
					if (purchase.notificationId != null) {
						notifyIds.add(purchase.notificationId);
					}
					// Copied into final locals so the anonymous Runnable can capture them.
					final BillingConstants.PurchaseState purchaseState = purchase.purchaseState;
					final String productId = purchase.productId;
					final String orderId = purchase.orderId;
					final long purchaseTime = purchase.purchaseTime;
					final String developerPayload = purchase.developerPayload;
					// Store the purchase off the main thread, then hand the result to the observer.
					new Thread(new Runnable() {
						@Override
						public final void run() {
							StoreHelper storeHelper = new StoreHelper(BillingService.this);
							int result = storeHelper.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
							storeHelper.close();
							// Locks the same class object that the static synchronized setListener
							// locks, so the listener cannot be replaced while a result is being
							// handed over.
							synchronized (ObserverRegistry.class) {
								if (ObserverRegistry.listener != null) {
									ObserverRegistry.listener.deliverResult(purchaseState, productId, result, purchaseTime, developerPayload);
								}
								return;
							}
						}
					}).start();
					continue;
				}
				// Sent from the calling thread right after the store threads are started, without
				// waiting for them to finish.
				if (!notifyIds.isEmpty()) {
					sendConfirmation(startId, (String[]) notifyIds.toArray(new String[notifyIds.size()]));
				}
				return;
			}
		}
	}

	/**
	 * Dispatches on the intent action; an action matching none of the four branches is only
	 * logged.
	 */
	private void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		Log.i(LOG_TAG, "handleCommand() action: " + action);
		if ("uk.co.pellatra.android.CONFIRM_NOTIFICATION".equals(action)) {
			sendConfirmation(startId, intent.getStringArrayExtra("notification_id"));
		} else if ("uk.co.pellatra.android.GET_PURCHASE_INFORMATION".equals(action)) {
			// Only a single notification id is read here and wrapped in a one-element array.
			String[] notificationIds = new String[] {intent.getStringExtra("notification_id")};
			new GetPurchaseInformation(startId, notificationIds).submit();
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			processPurchaseData(startId, signedData, signature);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing id defaults to -1, which never has a map entry because only ids of 0 or
			// more are stored; a missing code defaults to RESULT_ERROR's ordinal.
			long requestId = intent.getLongExtra("request_id", -1L);
			BillingConstants.ResponseCode responseCode = BillingConstants.ResponseCode.fromInt(
					intent.getIntExtra("response_code", BillingConstants.ResponseCode.RESULT_ERROR.ordinal()));
			BillingRequest request = (BillingRequest) requestsById.get(requestId);
			if (request != null) {
				Log.d(LOG_TAG, request.getClass().getSimpleName() + ": " + responseCode);
				request.onResponseCode(responseCode);
			}
			// Removal runs even when no request was found, so a repeated intent for the same id
			// finds nothing.
			requestsById.remove(Long.valueOf(requestId));
		}
	}

	/**
	 * True when the confirmation either ran at once or was queued behind an accepted bind.
	 */
	private boolean sendConfirmation(int startId, String[] notificationIds) {
		return new ConfirmNotifications(startId, notificationIds).submit();
	}

	private boolean bindToMarketService() {
		try {
			Log.i(LOG_TAG, "binding to Market billing service");
			// The flag 1 is Context.BIND_AUTO_CREATE, and setPackage limits the intent to the
			// Market package.
			boolean sentBindingRequest = bindService(new Intent(
					"com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, 1);
			if (sentBindingRequest) {
				return true;
			}
			Log.e(LOG_TAG, "Could not bind to service.");
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Security exception: " + e);
		}
		return false;
	}

	/**
	 * Lets a caller that creates this object directly supply the base context that getPackageName
	 * and bindService rely on.
	 */
	public final void attachContext(Context context) {
		attachBaseContext(context);
	}

	public final boolean checkBillingSupported() {
		return new CheckBillingSupported().submit();
	}

	public final boolean restoreTransactions() {
		return new RestoreTransactions().submit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding to this service yields no interface; it is driven only through start commands.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(LOG_TAG, "Billing service connected");
		marketService = MarketBillingService.Stub.asInterface(service);
		// Tracks the highest start id among requests run here; -1 means none carried a real start
		// id, so the service is not stopped.
		int serviceStartId = -1;
		// Run queued requests until one fails; stop the service once the queue is empty.
		while (true) {
			BillingRequest request = (BillingRequest) pendingRequests.peek();
			if (request == null) {
				if (serviceStartId >= 0) {
					Log.i(LOG_TAG, "stopping service, startId: " + serviceStartId);
					// stopSelf with the largest start id stops the service only if no later start
					// command has arrived.
					stopSelf(serviceStartId);
				}
				return;
			}
			// The head is removed only after it executes, so a failed request stays first in the
			// queue.
			boolean executionSuccessful = request.tryExecute();
			if (!executionSuccessful) {
				break;
			}
			pendingRequests.remove();
			if (serviceStartId < request.getStartId()) {
				serviceStartId = request.getStartId();
			}
		}
		// Reached only when a request failed; asks to bind again, leaving that request and those
		// behind it queued.
		bindToMarketService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(LOG_TAG, "Billing service disconnected");
		// Queued requests are kept; the next submit that fails to execute will try to bind again.
		marketService = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Older platforms call onStart instead of onStartCommand; both route to the same handler.
		handleCommand(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// 2 is START_NOT_STICKY, so a killed process is not restarted just to redeliver a null
		// intent.
		return 2;
	}

	/**
	 * Sends RESTORE_TRANSACTIONS with a freshly generated nonce; start id -1 keeps it from driving
	 * stopSelf.
	 */
	final class RestoreTransactions extends BillingService.BillingRequest {
		private BillingService service;
		private long nonce;

		public RestoreTransactions() {
			super(-1);
			this.service = BillingService.this;
		}

		@Override
		protected final long execute() throws RemoteException {
			nonce = PurchaseSecurity.generateNonce();
			Bundle request = createRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", nonce);
			Bundle response = marketService.sendBillingRequest(request);
			logResponseError("restoreTransactions", response);
			// INVALID_REQUEST_ID is the fallback when the reply has no REQUEST_ID; tryExecute
			// tracks the request only for ids of 0 or more.
			return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
		}

		@Override
		protected final void handleRemoteException(RemoteException e) {
			super.handleRemoteException(e);
			// Discards the nonce this attempt generated, after the base handler has cleared the
			// binder.
			PurchaseSecurity.removeNonce(nonce);
		}

		@Override
		protected final void onResponseCode(BillingConstants.ResponseCode responseCode) {
			// Only this request type forwards its response code to the observer; the others keep
			// the empty base handler.
			ObserverRegistry.notifyResponseCode(responseCode);
		}
	}

	/**
	 * Requests purchase information for the given notification ids, attaching a freshly generated
	 * nonce.
	 */
	final class GetPurchaseInformation extends BillingService.BillingRequest {
		private BillingService service;
		private long nonce;
		private String[] notificationIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			this.service = BillingService.this;
			notificationIds = notifyIds;
		}

		@Override
		protected final long execute() throws RemoteException {
			nonce = PurchaseSecurity.generateNonce();
			Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", notificationIds);
			Bundle response = marketService.sendBillingRequest(request);
			logResponseError("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
		}

		@Override
		protected final void handleRemoteException(RemoteException e) {
			super.handleRemoteException(e);
			PurchaseSecurity.removeNonce(nonce);
		}
	}

	/**
	 * Acknowledges notification ids to the remote service; unlike the other nonce-bearing requests
	 * it sends no nonce.
	 */
	final class ConfirmNotifications extends BillingService.BillingRequest {
		private BillingService service;
		private String[] notificationIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId);
			this.service = BillingService.this;
			notificationIds = notifyIds;
		}

		@Override
		protected final long execute() throws RemoteException {
			Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notificationIds);
			Bundle response = marketService.sendBillingRequest(request);
			logResponseError("confirmNotifications", response);
			return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
		}
	}

	/**
	 * Reads the answer straight from the synchronous reply bundle and reports it to the observer,
	 * with start id -1.
	 */
	final class CheckBillingSupported extends BillingService.BillingRequest {
		private BillingService service;

		public CheckBillingSupported() {
			super(-1);
			this.service = BillingService.this;
		}

		@Override
		protected final long execute() throws RemoteException {
			Bundle responseCode = createRequestBundle("CHECK_BILLING_SUPPORTED");
			int responseCodeInt = marketService.sendBillingRequest(responseCode).getInt("RESPONSE_CODE");
			Log.i(BillingService.LOG_TAG, "CheckBillingSupported response code: "
					+ BillingConstants.ResponseCode.fromInt(responseCodeInt));
			// Compares the raw int with RESULT_OK's ordinal, so the enum order must match the
			// codes the remote service sends.
			boolean billingSupported = responseCodeInt == BillingConstants.ResponseCode.RESULT_OK.ordinal();
			ObserverRegistry.notifyBillingSupported(billingSupported);
			return BillingConstants.INVALID_REQUEST_ID;
		}
	}

	/**
	 * Base for one remote billing call: subclasses build and send a bundle in execute and return
	 * the id the reply carries, while submit and tryExecute handle binding, queueing and id
	 * tracking.
	 */
	abstract class BillingRequest {
		/**
		 * The enclosing service, used for the package name and for binding.
		 */
		private BillingService service = BillingService.this;
		/**
		 * Holds the id from the latest execute and is overwritten on each retry.
		 */
		private long requestId;
		private final int startId;

		public BillingRequest(int startId) {
			this.startId = startId;
		}

		/**
		 * Decodes RESPONSE_CODE through ResponseCode.fromInt for the log line, whatever its value.
		 */
		protected static void logResponseError(String method, Bundle response) {
			Log.e(LOG_TAG, method + " received "
					+ BillingConstants.ResponseCode.fromInt(response.getInt("RESPONSE_CODE")).toString());
		}

		protected abstract long execute() throws RemoteException;

		protected final Bundle createRequestBundle(String requestName) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", requestName);
			// Every request carries API_VERSION 1 and the calling package's name.
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", service
					.getPackageName());
			return request;
		}

		protected void handleRemoteException(RemoteException e) {
			Log.w(LOG_TAG, "remote billing service crashed");
			// Clearing the shared binder makes later requests queue and rebind instead of calling
			// a dead service.
			marketService = null;
		}

		protected void onResponseCode(BillingConstants.ResponseCode responseCode) {
		}

		public final int getStartId() {
			return startId;
		}

		/**
		 * True when the call ran now or was queued after bindService accepted; false only when
		 * both failed. A queued request runs later from onServiceConnected.
		 */
		public final boolean submit() {
			boolean executedSuccessfully = tryExecute();
			if (!executedSuccessfully) {
				boolean bindingSuccessful = service.bindToMarketService();
				if (bindingSuccessful) {
					// Queued only after bindService returns true, so nothing waits on a binding
					// that was never requested.
					pendingRequests.add(this);
					executedSuccessfully = true;
				} else {
					executedSuccessfully = false;
				}
			}
			return executedSuccessfully;
		}

		public final boolean tryExecute() {
			Log.d(LOG_TAG, getClass().getSimpleName());
			if (marketService != null) {
				try {
					requestId = execute();
					Log.d(LOG_TAG, "request id: " + requestId);
					// Negative ids are not stored, so no response-code intent can reach such a
					// request.
					if (requestId >= 0) {
						requestsById.put(Long.valueOf(requestId), this);
					}
					// Success means the remote call returned, whatever response code it carried.
					return true;
				} catch (RemoteException e) {
					handleRemoteException(e);
				}
			}
			return false;
		}
	}
}
