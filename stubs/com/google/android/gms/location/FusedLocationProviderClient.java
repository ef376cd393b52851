/*
 * Stand-in for Google Play services' fused location client: hands the request on to
 * android.location.LocationManager and passes each fix it reports to the callback.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
	private final LocationManager manager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressWarnings("MissingPermission")
	public synchronized void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
			}
		};
		listeners.put(callback, listener);
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener,
				looper != null ? looper : Looper.getMainLooper());
	}

	public synchronized void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) manager.removeUpdates(listener);
	}
}
