/*
 * Covers push messages and location under Robolectric. A data message or a notification payload
 * given to MyFirebaseMessagingService becomes notification id 1, which opens ActivityNotification;
 * that screen starts ActivityMain and finishes. A new push token is stored as a preference. A
 * simulated GPS fix reaches the page's scripts, and a location question asked while location is
 * off gives a message and opens the system settings. The location tests use MainScreen, whose
 * recording WebView shadow keeps the scripts the app runs so that script() can search them.
 */
package de.evmevik.explicite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The recording shadow has to be installed for MainScreen.script to see any scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class PushAndLocationTest {
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The service is created fresh for each message, and the notification it posts is read back by
	 * id 1, so a notification posted under another id comes back null.
	 */
	Notification receive(Bundle message) {
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void dataMessageShowsANotificationThatOpensTheApp() {
		// The channel must already exist before any message arrives.
		assertTrue(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("def_notification_channel") != null);
		Bundle data = new Bundle();
		data.putString("title", "New survey");
		data.putString("message", "Please update");
		Notification notification = receive(data);
		assertEquals("New survey", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Please update", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The shadow of the PendingIntent gives back the intent that it wraps.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityNotification.class.getName(), opened.getComponent().getClassName());
		// ActivityNotification forwards to ActivityMain and finishes itself in the same start-up.
		ActivityNotification screen = Robolectric.buildActivity(ActivityNotification.class, opened).setup().get();
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void notificationPayloadWinsOverTheData() {
		Bundle message = new Bundle();
		message.putString("title", "data title");
		// With gcm.n.e set, RemoteMessage reads the gcm.n.* keys as a notification payload, and
		// its title and body must replace the title in the data.
		message.putString("gcm.n.e", "1");
		message.putString("gcm.n.title", "Reminder");
		message.putString("gcm.n.body", "Upload your results");
		Notification notification = receive(message);
		assertEquals("Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Upload your results", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void newTokenIsStoredForTheNextServerCheck() {
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
		// The token is read back with "" as the default, so a token that was never stored fails
		// the check.
		assertEquals("token-1", AppUtils.getPref("pref_push_token", ""));
	}

	@Test
	public void reportedLocationReachesTheLocationAnswer() throws Exception {
		// Location is switched on at high accuracy and fine location is granted, so the request
		// below can register a listener.
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainScreen app = new MainScreen();
		app.main.requestLocation();
		// The looper is drained so the request is in place before the fix is simulated.
		MainScreen.idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.405);
		// The script gives accuracy as a whole number: 12.6 appears as 13.
		fix.setAccuracy(12.6f);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// script() polls the recorded scripts for up to 300 rounds of 20 ms and returns the last
		// one containing the text.
		assertTrue(app.script("theLocation").contains("52.52,13.405 acc=13"));
		// A location-type input named Q9A1 is answered with the fix already received.
		app.main.new Bridge().routeInput("{name:'Q9A1',type:'location'}", "");
		assertTrue(app.script("Q9A1").contains("52.52,13.405"));
	}

	@Test
	public void locationTurnedOffGivesTheAppsMessage() throws Exception {
		// Location is off and no permission is granted in this test.
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		MainScreen app = new MainScreen();
		app.main.new Bridge().routeInput("{name:'Q9A1',type:'location'}", "");
		assertTrue(app.script("Q9A1").contains("location is disabled"));
		// Besides the message, the app starts the system's location settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.main).getNextStartedActivity().getAction());
	}
}
