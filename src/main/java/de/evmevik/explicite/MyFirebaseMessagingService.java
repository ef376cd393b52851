/*
 * Turns each incoming push message into a system notification and keeps track of the push token.
 * The title, ticker and text are read from the data map, and a notification payload, when present,
 * replaces all three. The notification opens ActivityNotification and sounds or vibrates according
 * to the ringer mode. A new token is stored in preferences, together with the previous one, only
 * when it differs.
 */
package de.evmevik.explicite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.evmevik.survey.SurveyUtils;
import de.evmevik.mobilingressv3_1.R;

import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // versuche title aus data zu holen oder aus Message Payload
        String title = data.get("title");
        String ticker = data.get("ticker");
        // The ticker falls back to the title when it is missing or empty.
        if (ticker == null || "".equals(ticker)) {
            ticker = title;
        }
        String message = data.get("message");
        // Check if message contains a Notification payload.
        RemoteMessage.Notification msgPayload = remoteMessage.getNotification();

        // Payload values win over data values, even when the payload's fields are null.
        if(msgPayload != null) {
            title = msgPayload.getTitle();
            message = msgPayload.getBody();
            ticker = title;
        }


        // Logs the number of data keys and each key name for inspection.
        SurveyUtils.log(String.format(Locale.US, "data hat %d keys", data.size() ));

        for (String key : data.keySet()) {
            SurveyUtils.log(key);
        }

        SurveyUtils.log("-----------------------------");
        SurveyUtils.log("From: " + from);
        SurveyUtils.log("Message: " + message);

        showNotification(title, ticker, message);
    }

    private void showNotification(String title, String ticker, String message) {
        NotificationManager mNotifyMgr = null;
        mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent targetIntent = new Intent(this, ActivityNotification.class);
        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 0 and updates its
        // extras; FLAG_IMMUTABLE is required from API 31 on.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        logMessageReceived();
        SurveyUtils.log(String.format("Notification: %s, %s", title, message));
        // Same channel id that MyApplication creates on API 26 and later.
        String defaultChannelId = "def_notification_channel";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, defaultChannelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setTicker(ticker)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true);

        applyRingerMode(mBuilder);

        mBuilder.setContentIntent(contentIntent);

        assert mNotifyMgr != null;
        // Fixed id 1, so each new message replaces the notification still showing.
        mNotifyMgr.notify(1, mBuilder.build());
    }

    private void logMessageReceived() {
        SurveyUtils.log("messageReceived is still unimplemented");
    }

    /**
     * Silent mode adds nothing; vibrate mode vibrates the device directly rather than through the
     * notification; normal mode adds the default sound.
     */
    private void applyRingerMode(NotificationCompat.Builder mBuilder) {
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        assert am != null;
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            default:
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // No delay, 200 ms on, 200 ms off, 200 ms on; repeat index -1 plays the pattern a
                // single time.
                long[] pattern = {0, 200, 200, 200};
                // Vibrate once
                assert v != null;
                v.vibrate(pattern, -1);
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                break;
        }

    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        if (newToken == null) {
            SurveyUtils.log("newToken is null");
            return;
        }

        SurveyUtils.log("newToken: " + newToken);
        updatePushToken(newToken);
    }

    /**
     * Skips a token equal to the stored one; otherwise keeps the previous token under
     * pref_push_token_old before the registration step.
     */
    private void updatePushToken(String newToken) {
        String oldToken = AppUtils.getPref("pref_push_token", "");
        if (newToken.equals(oldToken)) {
            return;
        }

        AppUtils.setPref("pref_push_token", newToken);
        AppUtils.setPref("pref_push_token_old", oldToken);

        sendRegistrationToServer();
    }

    private void sendRegistrationToServer() {
        SurveyUtils.log("sendRegistrationToServer unimplemented");
    }
}
