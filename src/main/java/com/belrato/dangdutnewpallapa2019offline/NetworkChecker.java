/*
 * Asks ConnectivityManager for the active network and gives true only when one exists and is
 * connected. It gives false while CachePolicy holds no context or when the service is unavailable.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, using the context CachePolicy holds.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	public static boolean isAvailable() {
		Context context = CachePolicy.getContext();
		if (context == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
