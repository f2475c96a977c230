/*
 * fromInt maps the numbers the market sends onto these enums by ordinal, so the declaration order
 * of the constants is part of the protocol and must not change.
 */
package uk.co.pellatra.android;

/**
 * The market billing service's numbers: its response codes and purchase states (each ordinal is the
 * market's number for it) and the request id of a request that got none.
 */
public class BillingConstants {

	public static final long INVALID_REQUEST_ID = -1;

	/**
	 * Ordinals 0 to 6 follow the market's order; for example, fromInt(2) is
	 * RESULT_SERVICE_UNAVAILABLE.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		// A number the market does not use counts as RESULT_ERROR.
		public static ResponseCode fromInt(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Ordinals 0 to 2; StoreHelper saves ordinal() and counts rows whose state is 0 as purchased.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		// A number the market does not use counts as CANCELED.
		public static PurchaseState fromInt(int index) {
			PurchaseState[] values = values();
			// Falling back to CANCELED means an unknown state never adds to a purchased count.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
