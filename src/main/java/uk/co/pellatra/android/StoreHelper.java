/*
 * The constructor opens the database for writing at once and keeps the handle for the object's
 * whole life, creating the history table on first use. updatePurchase writes through that handle,
 * and close releases it, so close must be the last call.
 */
package uk.co.pellatra.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchase history: one row per market order, in the app's SQLite database "purchase.db".
 */
public class StoreHelper {

	private final SQLiteOpenHelper openHelper;
	private final SQLiteDatabase db;

	public StoreHelper(Context context) {
		// Version 1 with an empty onUpgrade: the table is built only when the database file does
		// not exist yet.
		openHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL("CREATE TABLE history (orderId TEXT PRIMARY KEY, productId TEXT, state INTEGER,"
						+ " purchaseTime INTEGER, developerPayload TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		};
		// Opening the database here means construction does disk work on the calling thread.
		db = openHelper.getWritableDatabase();
	}

	/**
	 * Records the order (a later state of the same order replaces it) and returns how many orders
	 * of the product stand purchased.
	 */
	public int updatePurchase(String orderId, String productId, BillingConstants.PurchaseState state,
			long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		// Stored as the ordinal, so PURCHASED is 0, CANCELED 1 and REFUNDED 2.
		values.put("state", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		// replace deletes any row with the same orderId first, so an order keeps one row with its
		// latest state. Example: orders 1 and 2 purchased give 2, and order 2 then REFUNDED gives
		// 1.
		db.replace("history", null, values);
		// The count covers only this product, and cancelled or refunded rows never add to it.
		return (int) DatabaseUtils.queryNumEntries(db, "history", "productId = ? AND state = ?",
				new String[] { productId, String.valueOf(BillingConstants.PurchaseState.PURCHASED.ordinal()) });
	}

	public void close() {
		openHelper.close();
	}
}
