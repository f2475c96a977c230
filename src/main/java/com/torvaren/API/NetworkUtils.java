/*
 * Reports whether the wifi or the mobile network is connected, checking wifi first; a network type
 * the device lacks counts as not connected.
 */
package com.torvaren.API;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	public static boolean isOnline(final Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
	    		Context.CONNECTIVITY_SERVICE);

	    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // Reduces to wifi connected or mobile connected.
	    return wifi != null && wifi.isConnected() ? true : (gprs == null || !gprs.isConnected() ? 
	    		false : gprs.isConnected());
	}
}
