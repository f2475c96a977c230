package com.market.billing.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the market app's billing interface, which cannot be had here: the Binder interface
 * the app's billing services call (Stub.asInterface, sendBillingRequest). A market service extends
 * Stub; the binder it gives is found again in the same process (as under Robolectric, where
 * standin.Market in stubs/host answers the requests).
 */
public interface MarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements MarketBillingService {
		private static final String DESCRIPTOR = "com.market.billing.remote.MarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static MarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A binder from another process gives null here; generated AIDL stubs wrap such a
			// binder in a proxy instead.
			return (MarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
