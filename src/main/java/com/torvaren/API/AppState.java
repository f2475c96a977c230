/*
 * Holds process-wide client state in statics and one instance. Constructing it with the game's
 * activity sets instance, builds the shared SubscriptionApi and at once runs a quiet login without
 * a callback. The other methods only forward to that SubscriptionApi, so they need the constructor
 * to have run.
 */
package com.torvaren.API;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.Method;

/**
 * The state the InfinitGame client shares: the one SubscriptionApi of the game's activity, the
 * avatar being picked and the count of subscription-end notifications shown. Created by
 * PellatraInfinitGameModule.initialize, which logs the device in quietly.
 */
public final class AppState {
	public static AppState instance;
	public static SubscriptionApi subscriptionApi;
	/** Further attempts each service call makes after a failed one. */
	public static int retries = 2;
	/**
	 * Starts as the SubscriptionApi's customer-edit path; being public and static, it can be
	 * pointed elsewhere by callers.
	 */
	public static String uploadPath = SubscriptionApi.editCustomerPath;
	/** The rounded avatar ViewMenu shows, and the picture a picker left for it. */
	public static Bitmap avatarBitmap;
	public static Bitmap pendingAvatar;

	public Context context;
	public int notificationCount;

	public AppState(Activity activity) {
		instance = this;
		context = activity;
		subscriptionApi = new SubscriptionApi(activity);
		// Runs after the api is built, since refresh calls through it.
		refresh(null, null);
	}

	public String getCustomerStatus() {
		return subscriptionApi.getAccountStatus();
	}

	public boolean submitScore(int score, String date) {
		return subscriptionApi.sendScore(score, date);
	}

	/** The quiet login; target.method(String) is called back when a buy process ends. */
	public boolean refresh(Object target, Method method) {
		return subscriptionApi.quietLogin(target, method);
	}
}
