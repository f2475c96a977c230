/*
 * Holds the one PurchaseObserver that billing events go to and forwards response codes and billing
 * support to it, doing nothing while none is set.
 */
package uk.co.pellatra.android;

public class ObserverRegistry {

	static PurchaseObserver listener;

	public static void notifyResponseCode(BillingConstants.ResponseCode responseCode) {
		if (listener != null) {
			listener.onResponseCode(responseCode);
		}
	}

	public static synchronized void setListener(PurchaseObserver observer) {
		listener = observer;
	}

	public static void notifyBillingSupported(boolean supported) {
		if (listener != null) {
			listener.onBillingSupported(supported);
		}
	}
}
