/*
 * Stand-in for Google Play services' LocationRequest: the members LocationHandler calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;
	long interval;
	long fastestInterval;
	float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public LocationRequest setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
