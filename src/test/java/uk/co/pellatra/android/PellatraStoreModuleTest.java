/*
 * Exercises PellatraStoreModule's in-app billing against a standin.Market. The market records
 * billing requests and confirmations and delivers its replies when settle() is called. Each test
 * first tells both BillingService classes that their old connection is gone, then builds a plain
 * Activity and binds a new market, so queued work from one test cannot reach the next. Results are
 * read from three places: the request bundles the market received, the engine lines, and the
 * history table in purchase.db counted by state. Store work runs on a worker thread, so the
 * purchase tests poll and settle rather than assert once.
 */
package uk.co.pellatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Engine;
import standin.Market;

@RunWith(RobolectricTestRunner.class)
public class PellatraStoreModuleTest {
	private Activity activity;
	private Market market;

	@Before
	public void startUnbound() throws Exception {
		// Discards engine lines left by earlier tests.
		Engine.take();
		// The binder of an earlier test's market is gone: the app hears so, as on a device.
		new BillingService().onServiceDisconnected(null);
		new com.torvaren.API.BillingService().onServiceDisconnected(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		market = new Market().bind();
	}

	private boolean databaseCreated() {
		// The store module records in the activity's private preferences that its database exists.
		// Only a start without this flag restores transactions.
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("DATABASE_CREATED", false);
	}

	private List<String> requestNames() {
		List<String> names = new ArrayList<>();
		for (Bundle request : market.requests) {
			names.add(request.getString("BILLING_REQUEST"));
		}
		return names;
	}

	/** The engine's lines once a purchase went through the store's worker thread. */
	private String engineAfterPurchase() throws InterruptedException {
		String lines = "";
		// Polls up to 100 times, 50 ms apart, settling the market each round so its replies are
		// delivered, until an engine line naming an Item (jniPurchasedItem or jniFailedItem)
		// arrives.
		for (int i = 0; i < 100 && !lines.contains("Item"); i++) {
			Thread.sleep(50);
			market.settle();
			lines += Engine.take();
		}
		return lines;
	}

	private long history(int state) {
		// Counts history rows in one state. A paid order is stored in state 0 and a cancelled one
		// in state 1, as the purchase tests expect.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("purchase.db").getPath(), null, 0);
		try {
			return DatabaseUtils.queryNumEntries(db, "history", "state = ?", new String[] { "" + state });
		} finally {
			db.close();
		}
	}

	@Test
	public void initializeChecksSupportAndRestoresOnceBound() {
		PellatraStoreModule.getInstance().initialize(activity, market.publicKey());
		assertEquals("PellatraStoreModule.bindModule\n", Engine.take());
		// Unbound yet: the check waits in the queue for the connection.
		assertTrue(market.requests.isEmpty());
		market.settle();
		// settle delivers the queue in order: the support check first, then a restore for this
		// package, because the database was new.
		assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), requestNames());
		assertEquals(activity.getPackageName(), market.requests.get(1).getString("PACKAGE_NAME"));
		assertTrue(databaseCreated());
		// Once created, a new start restores nothing.
		PellatraStoreModule.getInstance().initialize(activity, market.publicKey());
		market.settle();
		// The second start adds only a support check, which makes 3 requests in all.
		assertEquals(3, market.requests.size());
	}

	@Test
	public void paidPurchaseIsVerifiedStoredConfirmedAndReachesEngine() throws Exception {
		PellatraStoreModule.getInstance().initialize(activity, market.publicKey());
		market.settle();
		Engine.take();
		// Only a paid item comes back as purchased. The shield test skips pay and gets
		// jniFailedItem.
		market.pay("sword");
		market.purchase("sword", "level 3");
		assertEquals("PellatraStoreModule.jniPurchasedItem item=sword payload=level 3\n", engineAfterPurchase());
		// The paid order is stored once, in state 0.
		assertEquals(1, history(0));
		// Confirmed once by the store's service; the InfinitGame library's service, which hears the
		// same notices, confirms both state changes (its own request's and the store's).
		assertEquals(3, market.confirmed.size());
		assertEquals("CONFIRM_NOTIFICATIONS", requestNames().get(requestNames().size() - 1));
	}

	@Test
	public void cancelledPurchaseReachesFailedItem() throws Exception {
		PellatraStoreModule.getInstance().initialize(activity, market.publicKey());
		market.settle();
		Engine.take();
		market.purchase("shield", "p");
		assertEquals("PellatraStoreModule.jniFailedItem item=shield payload=p\n", engineAfterPurchase());
		// A cancelled order is stored in state 1 and never in state 0.
		assertEquals(0, history(0));
		assertEquals(1, history(1));
	}

	@Test
	public void dataWithBadSignatureOrUnknownNonceIsDropped() throws Exception {
		// Signed by another key than the app holds.
		Market other = new Market();
		// The module holds other's key while the market signs with its own, so every notice the
		// market sends fails verification.
		PellatraStoreModule.getInstance().initialize(activity, other.publicKey());
		market.settle();
		Engine.take();
		market.pay("sword");
		market.purchase("sword", "p");
		market.settle();
		// Signed right, but with a nonce the app never handed out.
		String data = "{\"nonce\":42,\"orders\":[{\"notificationId\":\"n\",\"orderId\":\"o\",\"productId\":\"sword\","
				+ "\"purchaseTime\":1,\"purchaseState\":0}]}";
		// This notice is signed by other, whose key the module holds, so only the unknown nonce 42
		// can cause it to be rejected.
		Robolectric.buildService(BillingService.class).create().withIntent(
				new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
						.putExtra("inapp_signature", other.sign(data))).startCommand(0, 1);
		// Verified data would have been confirmed at once, then stored and reported. Only the
		// InfinitGame library's service confirmed the market's two state changes.
		assertEquals(2, market.confirmed.size());
		// The wait and settle give a late report time to show. None reaches the engine, and no
		// paid row is stored.
		Thread.sleep(200);
		market.settle();
		assertEquals("", Engine.take());
		assertEquals(0, history(0));
	}

	@Test
	public void responseCodeReachesOnlyTheRequestThatAsked() {
		PellatraStoreModule.getInstance().initialize(activity, market.publicKey());
		// The restore is sent; the market's answer waits.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, market.requests.size());
		// A response code for request 7, which is not the restore's request, must not count as the
		// restore's answer, so the database flag stays false.
		Robolectric.buildService(BillingService.class).create().withIntent(
				new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 7L)
						.putExtra("response_code", 0)).startCommand(0, 1);
		assertFalse(databaseCreated());
		market.settle();
		// The market's own reply to the restore is the one that marks the database as created.
		assertTrue(databaseCreated());
	}
}
