/*
 * Adapts billing notices to an activity. The package-level setEnabled and dispatchEvent forward to
 * the two abstract hooks a subclass implements. dispatchIntent launches the purchase screen from
 * the activity, and dispatchResult posts a log line about the recorded purchase to the handler's
 * thread.
 */
package com.torvaren.API;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives what ObserverRegistry forwards from BillingService for one activity: whether billing
 * is supported, the purchase screen to start, the purchase's response code and the recorded
 * purchase state (delivered on the Handler's thread).
 */
public abstract class BillingObserver {
	private final Activity activity;
	private final Handler handler;

	public BillingObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onPurchaseFinished(Consts.ResponseCode response);

	public abstract void onSupportChecked(boolean supported);

	final void setEnabled(boolean enabled) {
		onSupportChecked(enabled);
	}

	final void dispatchEvent(Consts.ResponseCode code) {
		onPurchaseFinished(code);
	}

	/** Starts the market's purchase screen over the activity. */
	final void dispatchIntent(PendingIntent purchaseIntent, Intent intent) {
		try {
			// All three flag arguments are zero, leaving the pending intent's flags as they are.
			activity.startIntentSender(purchaseIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed launch is only logged; no hook is called, so the subclass hears nothing of
			// it.
			Log.e("BillingObserver", "purchase screen: " + e);
		}
	}

	final void dispatchResult(final Consts.Callback state, final String productId, final int count, final long time, final String payload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("BillingObserver", productId + " " + state + " at " + time + ", " + count + " held");
			}
		});
	}
}
