/*
 * Singleton that keeps the most recent fix from the fused location provider and formats it as
 * text. init creates the client, the request and the callback, and must run before requestUpdates
 * or pause, since locationClient is only set there. requestUpdates starts updates on the UI
 * thread. Each delivered fix is stored in lastLocation, dispatched to the activity as event 40,
 * and then stops the updates, so each request acts as one shot. getLocationString checks the
 * settings, the permission and the stored fix before formatting it.
 */
package de.evmevik.explicite;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.Locale;

import static de.evmevik.survey.SurveyUtils.log;
import static de.evmevik.survey.SurveyUtils.logError;

class LocationHandler {
	/**
	 * Thrown when the device's location settings are off or not precise enough. precision tells
	 * which.
	 */
	static class LocationModeException extends Exception {
		enum LocationPrecision {
			precise,
			disabled,
			networkpgs,
		}
		/**
		 * On API 19 and above, a mode that is on but not high accuracy also reports precise.
		 */
		public LocationPrecision precision = LocationPrecision.precise;
		LocationModeException(String s) {
			super(s);
		}
	}
	
	static class LocationException extends Exception {
		enum LocationErrorCode {
			locationIsNull,
			noPermission,
			notConnected,
		}
		/**
		 * Stays null unless the thrower sets it.
		 */
		public LocationErrorCode code;
		LocationException(String s) {
			super(s);
		}
	}
	
	static private LocationHandler instance;
	private FusedLocationProviderClient locationClient;
	/**
	 * Written by the callback and read by getLocationString. Cleared when the settings check
	 * fails.
	 */
	private Location lastLocation;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	private WeakReference<ActivityMain> activityRef;
	private boolean initialized = false;


	// -----------------------------------------------------------------------------------------------------------------
	// Singelton Initialization
	// -----------------------------------------------------------------------------------------------------------------

	public static synchronized LocationHandler getInstance() {
		if (instance == null) {
			synchronized (LocationHandler.class) {
				if (instance == null) {
					instance = new LocationHandler();
				}
			}
		}
		return instance;
	}

	private LocationHandler() { }

	// -----------------------------------------------------------------------------------------------------------------

	private static void checkLocationSettings(Context context) throws LocationModeException {
		// API 19 and above read LOCATION_MODE. A missing setting leaves mode at OFF, which counts
		// as disabled.
		if (Build.VERSION.SDK_INT >= 19) {
			int mode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				logError("checkLocationServicePrecise", e);
			}
			if(mode == Settings.Secure.LOCATION_MODE_OFF) {
				LocationModeException e = new LocationModeException("location is disabled");
				e.precision = LocationModeException.LocationPrecision.disabled;
				throw e;
			} else if(mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
				LocationModeException e = new LocationModeException("location is not precise");
				e.precision = LocationModeException.LocationPrecision.precise;
				throw e;
			}
		} else {
			// Older devices list the allowed providers in a string. "gps" alone, without the
			// network provider, gives networkpgs.
			String mode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!mode.contains(LocationManager.NETWORK_PROVIDER) && !mode.contains(LocationManager.GPS_PROVIDER)) {
				LocationModeException e = new LocationModeException("location is disabled");
				e.precision = LocationModeException.LocationPrecision.disabled;
				throw e;
			} else if (!mode.contains(LocationManager.NETWORK_PROVIDER) || !mode.contains(LocationManager.GPS_PROVIDER)) {
				LocationModeException e = new LocationModeException("location is not precise, enable both, network and GPS");
				e.precision = LocationModeException.LocationPrecision.networkpgs;
				throw e;
			}
		}
	}

	private boolean hasLocationPermission(Context context) {
		// Only the fine permission counts here, while requestUpdates also starts updates with the
		// coarse one.
		return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	synchronized String getLocationString(Context context) throws LocationModeException, LocationException
	{
		try {
			checkLocationSettings(context);
		} catch(LocationModeException e) {
			// After a settings failure, later calls report locationIsNull until a new fix arrives.
			lastLocation = null;
			throw e;
		}

		if(!hasLocationPermission(context)) {
			LocationException e = new LocationException("no permission");
			e.code = LocationException.LocationErrorCode.noPermission;
			throw e;
		}

		if(lastLocation == null) {
			LocationException e = new LocationException("location is null");
			e.code = LocationException.LocationErrorCode.locationIsNull;
			throw e;
		}
		
		// Latitude 52.5, longitude 13.4, accuracy 12.3 and altitude 34.6 give "52.5,13.4 acc=12
		// alt=35", since %1.0f rounds to whole numbers.
		StringBuilder location = new StringBuilder(
				String.format(Locale.US, "%s,%s", lastLocation.getLatitude(), lastLocation.getLongitude())
		);
		
		if (lastLocation.hasAccuracy()) {
			location.append(String.format(Locale.US, " acc=%1.0f", lastLocation.getAccuracy()));
		}
		if (lastLocation.hasAltitude()) {
			location.append(String.format(Locale.US, " alt=%1.0f", lastLocation.getAltitude()));
		}
		if (lastLocation.hasSpeed()) {
			location.append(String.format(Locale.US, " vel=%1.0f", lastLocation.getSpeed()));
		}
		// The mock flag exists only from API 18.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && lastLocation.isFromMockProvider()) {
			location.append(" mock");
		}
		return location.toString();
	}
	
	public synchronized void init(ActivityMain activity) {
		// Later calls return at once and keep the first activity.
		if (initialized) {
			return;
		}

		// for being called in onLocationChanged();
		activityRef = new WeakReference<>(activity);
		locationClient = LocationServices.getFusedLocationProviderClient(MyApplication.getInstance());
		// High accuracy, a 10 s interval, at most one fix per second, and only after a move of 10
		// m.
		locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000L).setFastestInterval(1000L);
		locationRequest.setSmallestDisplacement(10.0F);
		locationCallback = new LocationCallback() {

			@Override
			public void onLocationResult(LocationResult locationResult) {
				if(locationResult == null) {
					return;
				}

				// Each fix in a batch goes through onLocationChanged, so the last one ends up
				// stored.
				for (Location location : locationResult.getLocations()) {
					log("onLocationResult: "+ location);

					onLocationChanged(location);
				}
			}
		};

		log("LocationHandler:init");
		initialized = true;
	}

	private void onLocationChanged(Location location) {
		log("onLocationChanged: " + location);

		lastLocation = location;
		try {
			// A collected activity makes this throw. The error is logged, but the fix stays stored
			// and updates still stop.
			activityRef.get().getEventDispatcher().dispatch(40);
		} catch(Exception e) {
			logError("onLocationChanged: ", e);
		}

		// Stopping after every fix makes each requestUpdates deliver one result.
		removeLocationUpdates();
	}
	
	public synchronized void requestUpdates() {
		// Does nothing before init or after the activity has been collected.
		if (activityRef == null) {
			return;
		}

		final ActivityMain activity = activityRef.get();
		if(activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Updates are only requested if the fine or the coarse location permission is granted.
				if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity,
						android.Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
						android.support.v4.app.ActivityCompat.checkSelfPermission(activity,
								android.Manifest.permission.ACCESS_COARSE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
					return;
				}

				// Start the continuous location updates.

				locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

				log("LocationHandler:update");
                return;
			}
		});
	}
	
	void pause() {
		// Stops any running updates. It needs init first.
		removeLocationUpdates();
	}
	
	private void removeLocationUpdates() {
		log("stopUpdates: ");
		locationClient.removeLocationUpdates(locationCallback);
	}
	
}
