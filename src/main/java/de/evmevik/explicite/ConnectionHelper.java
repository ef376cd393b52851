/*
 * Sorts the device's active network into WiFi, mobile or not connected, for the online check in
 * AppUtils.
 */
package de.evmevik.explicite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectionHelper {
	enum ConnectionType {
		WIFI, MOBILE, NOT_CONNECTED
	}
	
	static ConnectionType getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assert cm != null;
		NetworkInfo active_network = cm.getActiveNetworkInfo();
		// Only a connected active network counts. Any other type, such as Ethernet, also falls
		// through to NOT_CONNECTED.
		if (active_network != null && active_network.isConnected()) {
			if (active_network.getType() == ConnectivityManager.TYPE_WIFI) {
				return ConnectionType.WIFI;
			}
			if (active_network.getType() == ConnectivityManager.TYPE_MOBILE) {
				return ConnectionType.MOBILE;
			}
		}
		return ConnectionType.NOT_CONNECTED;
	}
}
