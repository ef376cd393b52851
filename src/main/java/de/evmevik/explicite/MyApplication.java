/*
 * Keeps a static reference to the application and installs a crash handler as the default handler
 * for uncaught exceptions. On API 26 and later it also creates the notification channel that push
 * notifications are posted to.
 */
package de.evmevik.explicite;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import de.evmevik.survey.CrashHandler;
import de.evmevik.survey.SurveyUtils;

/**
 * Custom MyApplication to handle uncaughtExceptions
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate; getInstance throws until then.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        if (instance == null) {
            throw new RuntimeException("MyApplication is null");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        SurveyUtils.log("MyApplication onCreate");

        // Push messages may arrive before the main screen has ever run.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel id must equal the one used by MyFirebaseMessagingService; the app's
            // label becomes the channel name.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "def_notification_channel", getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
