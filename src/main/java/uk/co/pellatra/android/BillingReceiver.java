/*
 * Each broadcast is copied whole, extras included, and redirected by class to BillingService, so
 * the service sees the market's data unchanged; only IN_APP_NOTIFY has its action rewritten first.
 */
package uk.co.pellatra.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the market's billing broadcasts on to BillingService: IN_APP_NOTIFY as
 * GET_PURCHASE_INFORMATION with its notification_id, RESPONSE_CODE and PURCHASE_STATE_CHANGED as
 * they came.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// new Intent(intent) copies the action and extras, and setClass makes the copy explicit
		// for BillingService.
		Intent command = new Intent(intent).setClass(context, BillingService.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
			command.setAction("uk.co.pellatra.android.GET_PURCHASE_INFORMATION");
		}
		// The work runs in the service, since a receiver's onReceive has to return quickly.
		context.startService(command);
	}
}
