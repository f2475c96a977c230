/*
 * Each enum's ordinals are the protocol's numbers, so fromInt indexes values() directly, and a
 * number outside the range falls back to RESULT_ERROR or CANCELED instead of throwing.
 */
package com.torvaren.API;

/** The market billing protocol's values as ProductManager's billing uses them. */
public final class Consts {
	/** A billing request's answer, by its number in the protocol. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode fromInt(int code) {
			// Example: 4 gives RESULT_ITEM_UNAVAILABLE, while 7 or -1 give RESULT_ERROR.
			return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
		}
	}

	/** A purchase's state, by its number in the protocol. */
	public enum Callback {
		PURCHASED, CANCELED, REFUNDED;

		public static Callback fromInt(int state) {
			// An unknown state reads as CANCELED, so it never counts as a purchase.
			return state >= 0 && state < values().length ? values()[state] : CANCELED;
		}
	}
}
