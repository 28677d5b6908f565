/*
 * Answers whether the device's active network is connected, using the application context kept by
 * App.
 */
package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityCheck {
	private ConnectivityCheck() {
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isOnline() {
		ConnectivityManager manager = (ConnectivityManager)
				App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active network this is null, which counts as offline.
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
