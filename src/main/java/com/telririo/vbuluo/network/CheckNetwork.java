/*
 * Asks the system connectivity service on each call whether an active network exists and is
 * connected; no result is cached between calls.
 */
package com.telririo.vbuluo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public class CheckNetwork {

	private final Context context;

	public CheckNetwork(Context context) {
		this.context = context;
	}

	public boolean online() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// A null active network counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
