/*
 * Stand-in for Google Play services' LocationRequest, under the member names LocationHandler
 * calls: a(int) priority, a(long) interval, b(long) fastest interval.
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

	public LocationRequest a(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest a(long interval) {
		this.interval = interval;
		return this;
	}

	public LocationRequest b(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
