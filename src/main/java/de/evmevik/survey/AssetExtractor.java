/*
 * Prepares the files a survey needs on disk. The survey bundled with the app is unpacked when its
 * checksum differs from the one recorded at the last unpacking. The shared scripts, styles, fonts
 * and images are copied again from the app resources on every run. run does the whole job on the
 * calling thread and, if the listener is still reachable, reports progress value 4 to it at the
 * end. readSurveyChecksum supplies the bundled checksum that run compares with the stored copy.
 */
package de.evmevik.survey;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;
import de.evmevik.survey.AppConstants.Platform;

public class AssetExtractor implements Runnable {

    /**
     * Held weakly so a pending extraction does not keep the listener alive; if the listener has
     * been collected, run still does its copying but sends no progress.
     */
    private final WeakReference<ProgressListener> handlerRef;
    /**
     * Milliseconds handed to the Throttle that run waits on before notifying the listener;
     * setInterval only takes effect if it is called before run, because the throttle is built
     * inside run.
     */
    private int intervalMs = 300;

    public AssetExtractor(ProgressListener handler) {
        handlerRef = new WeakReference<>(handler);
    }

    public void setInterval(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {

        SurveyManager surveyManager = SurveyManager.getInstance();

        surveyManager.log("ExtractAssetsRunnable start");

        Throttle throttle = new Throttle(intervalMs);

        surveyManager.getSurveysDir().mkdirs();
        surveyManager.getSurveyInfoDir().mkdirs();
        File scriptPath = surveyManager.getGeneralDir();
        scriptPath.mkdirs();
        // The general folder is emptied before the assets below are copied in, so files that are
        // no longer recopied do not linger from earlier runs.
        SurveyUtils.clearDirectory(scriptPath);

        File imagePath = new File(surveyManager.getBaseDir(), "images");
        imagePath.mkdirs();

        AppDatabase.getInstance();

        boolean doExtract = false;

        // Checksum written at the last extraction; an empty value means none is stored yet, which
        // forces an extraction if the app carries a survey.
        String currentMd5 = SurveyUtils.readFileQuietly(
                surveyManager.getBaseDir(),
                "containedSurvey.md5"
        ).trim();

        String containedMd5 = readSurveyChecksum();

        // Bundled checksum empty means nothing to unpack; stored checksum empty means first
        // unpacking; otherwise unpack only when the two differ. For example, bundled "abc" and
        // stored "abc" leave doExtract false, while bundled "abc" and stored "abd" set it.
        if (containedMd5.equals("")) {
            SurveyUtils.log("ExtractAssetsRunnable: keine Befragung mitgeliefert");
        } else if ("".equals(currentMd5)) {
            doExtract = true;
            SurveyUtils.log("ExtractAssetsRunnable: Ich muss auspacken, " +
                    "weil noch keine contained vorhanden ist");
        } else if (!containedMd5.equals(currentMd5)) {
            doExtract = true;
            SurveyUtils.log("ExtractAssetsRunnable: Ich muss auspacken, " +
                    "weil die contained anders ist");
        }

        if (doExtract) {

            SurveyInfo contained = SurveyUtils.loadDefaultSurvey();
            String suzName = contained.getKey();

            // The bundled checksum is stored as containedSurvey.md5 so the next run sees equal
            // values and skips unpacking.
            SurveyUtils.copyResourceToFile(
                    "survey.md5",
                    new File(surveyManager.getBaseDir(), "containedSurvey.md5")
            );

            // The survey file and its info file are both named after the default survey's key, so
            // they stay paired under one name.
            SurveyUtils.copyResourceToFile(
                    "survey.suz",
                    new File(surveyManager.getSurveysDir(), suzName + ".suz")
            );

            try {
                FileWriter writer = new FileWriter(
                        new File(
                                surveyManager.getSurveyInfoDir(),
                                suzName + ".info"
                        )
                );
                writer.write(contained.getRawText().toString());
                writer.close();
            } catch (IOException e) {
                // Nichts machen
            }

        }

        // The shared assets below are copied on every run, whether or not the survey was unpacked,
        // because the general folder was cleared above.
        SurveyUtils.copyResourceToFile("general/jquery-1.12.3.min.js",
                new File(scriptPath, "jquery-1.12.3.min.js"));
        SurveyUtils.copyResourceToFile("general/general.js", new File(scriptPath, "general.js"));
        SurveyUtils.copyResourceToFile("general/general.css", new File(scriptPath, "general.css"));
        SurveyUtils.copyResourceToFile("general/DateTimePicker.js",
                new File(scriptPath, "DateTimePicker.js"));
        SurveyUtils.copyResourceToFile("general/DateTimePicker.css",
                new File(scriptPath, "DateTimePicker.css"));
        SurveyUtils.copyResourceToFile("general/lightbox.css",
                new File(scriptPath, "lightbox.css"));
        SurveyUtils.copyResourceToFile("general/lightbox.min.js",
                new File(scriptPath, "lightbox.min.js"));
        SurveyUtils.copyResourceToFile("general/lightbox.init.js",
                new File(scriptPath, "lightbox.init.js"));
        SurveyUtils.copyResourceToFile("general/customer.css",
                new File(scriptPath, "customer.css"));
        SurveyUtils.copyResourceToFile("general/hamburger.svg",
                new File(scriptPath, "hamburger.svg"));
        SurveyUtils.copyResourceToFile("general/hamburger.png",
                new File(scriptPath, "hamburger.png"));

        String customerAppLogo = "png";

        // With the value set above the test passes, so the PNG logo is copied and the SVG logo is
        // added only when the resources contain one.
        if (!"".equals(customerAppLogo)) {

            SurveyUtils.copyResourceToFile(
                    "general/app_logo.png",
                    new File(scriptPath, "app_logo.png")
            );

            if (SurveyUtils.resourceExists("general/app_logo.svg")) {
                SurveyUtils.copyResourceToFile(
                        "general/app_logo.svg",
                        new File(scriptPath, "app_logo.svg")
                );
            }
        }

        // fastclick.min.js is copied only when the app runs on Android.
        if (Platform.android == AppUtils.platform) {
            SurveyUtils.copyResourceToFile(
                    "general/fastclick.min.js",
                    new File(scriptPath, "fastclick.min.js")
            );
        }

        File fontPath = new File(scriptPath, "fonts");
        File robotoPath = new File(fontPath, "roboto");
        // Both font folders are created before the font files are copied into them.
        fontPath.mkdirs();
        robotoPath.mkdirs();
        SurveyUtils.copyResourceToFile(
                "general/fonts/roboto.css",
                new File(fontPath, "roboto.css")
        );
        SurveyUtils.copyResourceToFile(
                "general/fonts/roboto/Roboto-Regular-webfont.woff",
                new File(robotoPath, "Roboto-Regular-webfont.woff")
        );

        SurveyUtils.copyResourceToFile(
                "images/close.png",
                new File(imagePath, "close.png")
        );
        SurveyUtils.copyResourceToFile(
                "images/loading.gif",
                new File(imagePath, "loading.gif")
        );
        SurveyUtils.copyResourceToFile(
                "images/next.png",
                new File(imagePath, "next.png")
        );
        SurveyUtils.copyResourceToFile(
                "images/prev.png",
                new File(imagePath, "prev.png")
        );
        SurveyUtils.copyResourceToFile(
                "images/datetimepicker.gif",
                new File(imagePath, "datetimepicker.gif")
        );
        SurveyUtils.copyResourceToFile(
                "images/timepicker.gif",
                new File(imagePath, "timepicker.gif")
        );

        // Waits on the throttle created at the start of run, then looks up the listener only after
        // all copying is done.
        throttle.waitForInterval();

        ProgressListener listener = handlerRef.get();

        if (listener == null) {
            SurveyUtils.log("messageHandler is null in ExtractAssetsRunnable");
            return;
        }

        listener.onProgress(4);
    }

    private String readSurveyChecksum() {
        try {
            InputStream inputStream = AppUtils.openAsset("survey.md5");
            return SurveyUtils.readStream(inputStream);
        } catch (Exception e) {
            SurveyUtils.logError(String.format("Error reading %s", "survey.md5"), e);
        }
        return "";
    }

}
