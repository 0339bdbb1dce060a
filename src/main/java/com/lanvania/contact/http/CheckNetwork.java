/*
 * Tells whether a network is connected right now by asking ConnectivityManager for the active
 * network.
 */
package com.lanvania.contact.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network.
 */
public class CheckNetwork {
	private Context context;

	public CheckNetwork(Context context) {
		this.context = context;
	}

	public boolean online() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
