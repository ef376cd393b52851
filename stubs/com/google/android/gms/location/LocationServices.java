/*
 * Stand-in for Google Play services' location API (the fused provider needs the Play services
 * app, which is not to be had here). Only the members LocationHandler calls; fixes come from
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
