/*
 * A SQLiteOpenHelper at schema version 1 whose table is keyed by order id, so each new state of an
 * order overwrites that order's earlier row; execute writes the row and then counts the product's
 * PURCHASED rows under one class-wide lock.
 */
package com.torvaren.API;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The record of the market's purchases: one row per order, in a private database. */
final class RequestWorker extends SQLiteOpenHelper {
	RequestWorker(Context context) {
		super(context, "infinitgame_purchases.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// state holds Consts.Callback ordinals, so 0 is PURCHASED, 1 CANCELED and 2 REFUNDED.
		db.execSQL("CREATE TABLE purchases (order_id TEXT PRIMARY KEY, product_id TEXT, state INTEGER, purchase_time INTEGER, payload TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Records an order's state; answers how many orders of that product are now purchased. */
	int execute(String orderId, String productId, Consts.Callback state, long purchaseTime, String payload) {
		// The lock is on the class, not the instance, so the write and the count stay together
		// across every RequestWorker in the process, and no other execute can add a row between
		// them.
		synchronized (RequestWorker.class) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("order_id", orderId);
			values.put("product_id", productId);
			values.put("state", state.ordinal());
			values.put("purchase_time", purchaseTime);
			values.put("payload", payload);
			// replace deletes any row with the same order_id before inserting. Example: orders A
			// and B purchased give a count of 2; a later REFUNDED for A replaces its row and the
			// count drops to 1.
			db.replace("purchases", null, values);
			return (int) DatabaseUtils.queryNumEntries(db, "purchases", "product_id = ? AND state = ?",
					new String[] { productId, String.valueOf(Consts.Callback.PURCHASED.ordinal()) });
		}
	}
}
