/*
 * Base for the app's billing listener: subclasses implement the three callbacks, and deliverResult
 * posts purchase changes onto the given Handler so they run on that handler's thread instead of
 * the thread that stored the purchase. The constructor looks up the activity's startIntentSender
 * method by reflection and leaves it null when the lookup fails.
 */
package uk.co.pellatra.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {

	/**
	 * Matches the signature startIntentSender(IntentSender, Intent, int, int, int).
	 */
	private static final Class[] PARAM_TYPES = new Class[] { IntentSender.class, Intent.class,
			Integer.TYPE, Integer.TYPE, Integer.TYPE };
	private final Activity activity;
	private final Handler handler;
	private Object[] invokeArgs = new Object[5];
	private Method startIntentSenderMethod;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		try {
			startIntentSenderMethod = this.activity.getClass().getMethod("startIntentSender",
					PARAM_TYPES);
			return;
		} catch (SecurityException e) {
			startIntentSenderMethod = null;
			return;
		} catch (NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}

	public abstract void onPurchaseStateChanged(BillingConstants.PurchaseState purchaseState, String productId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onResponseCode(BillingConstants.ResponseCode responseCode);

	public abstract void onBillingSupported(boolean supported);

	final void deliverResult(final BillingConstants.PurchaseState purchaseState, final String productId, final int quantity, final long purchaseTime, final String developerPayload) {
		// Posting returns at once; onPurchaseStateChanged runs later on the handler's looper.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				PurchaseObserver.this.onPurchaseStateChanged(purchaseState, productId, quantity,
						purchaseTime, developerPayload);
			}
		});
	}
}
