/*
 * All state is static and shared by every caller: the key from setPublicKey and the set of
 * outstanding nonces. A request takes its nonce from generateNonce, and the market's reply goes to
 * verifyPurchase. verifyPurchase checks the SHA1withRSA signature over the exact signed string,
 * then the nonce, removes the nonce and only then parses the orders. Until a readable key is set,
 * every verification fails.
 */
package uk.co.pellatra.android;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the market's signed purchase data: the signature against the app's public key and the
 * nonce against the nonces this class handed out for requests. Only data passing both is parsed.
 */
public class PurchaseSecurity {

	private static final String LOG_TAG = "PurchaseSecurity";
	/**
	 * Nonces come from SecureRandom, so each one is a random 64-bit value.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces handed out and not yet used or removed; a verified reply removes its nonce, so each
	 * nonce is accepted at most once.
	 */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();
	private static PublicKey publicKey;

	/** One order of the signed data. */
	public static class VerifiedPurchase {
		public BillingConstants.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	/** The market's public key, X.509 in Base64. One that cannot be read leaves no key. */
	public static void setPublicKey(String base64Key) {
		try {
			publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Invalid public key: " + e);
			// Clearing the key makes every later verifyPurchase return null until a readable key
			// is set.
			publicKey = null;
		}
	}

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		// The nonce is recorded before it is returned, so a reply that arrives at any time
		// afterwards can be matched against it.
		knownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Once a nonce is removed, any reply that carries it is rejected.
	 */
	public static void removeNonce(long nonce) {
		knownNonces.remove(nonce);
	}

	/**
	 * Returns the orders of signedData, or null when the signature does not match the public key
	 * or the nonce is not one handed out. The nonce is used up.
	 */
	public static ArrayList verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || publicKey == null) {
			Log.e(LOG_TAG, "data, signature or key missing");
			return null;
		}
		try {
			// The signature covers the UTF-8 bytes of signedData exactly as received, which is why
			// it is checked before the JSON is parsed.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes("UTF-8"));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(LOG_TAG, "signature does not match data");
				return null;
			}
			JSONObject json = new JSONObject(signedData);
			// optLong gives 0 for a missing or unreadable nonce, and that passes only if 0 is in
			// the set.
			long nonce = json.optLong("nonce");
			if (!knownNonces.contains(nonce)) {
				Log.w(LOG_TAG, "nonce not found: " + nonce);
				return null;
			}
			// The nonce is removed only after both checks pass; a reply that fails the signature
			// leaves its nonce waiting.
			removeNonce(nonce);
			ArrayList purchases = new ArrayList();
			JSONArray orders = json.optJSONArray("orders");
			// A reply without an "orders" array yields an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				// The state goes through fromInt, so an unknown number becomes CANCELED; a missing
				// one throws, and the whole reply returns null.
				purchase.purchaseState = BillingConstants.PurchaseState.fromInt(order.getInt("purchaseState"));
				// An absent notificationId stays null, an absent orderId becomes the empty string,
				// and an absent developerPayload becomes null.
				purchase.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				purchase.productId = order.getString("productId");
				purchase.orderId = order.optString("orderId", "");
				// productId and purchaseTime are required: if either is missing, the catch below
				// discards every order, and the nonce is already used up by then.
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.developerPayload = order.optString("developerPayload", null);
				purchases.add(purchase);
			}
			return purchases;
		} catch (Exception e) {
			// A bad signature encoding or JSON the market would not send.
			Log.e(LOG_TAG, "cannot verify purchase: " + e);
			return null;
		}
	}
}
