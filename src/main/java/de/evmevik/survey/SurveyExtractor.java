/*
 * Makes sure the survey selected in SurveyManager is the one unpacked on disk, then reads it. It
 * compares key and export time of the selection with those in the current survey folder's info.txt
 * and unpacks through SurveyUtils.extractSurvey only when they differ. Finally it registers the
 * listener as controller and starts a SurveyReader.
 */
package de.evmevik.survey;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

class SurveyExtractor implements Runnable {

    private final WeakReference<ProgressListener> handlerRef;

    SurveyExtractor(ProgressListener listener) {
        handlerRef = new WeakReference<>(listener);
    }

    @Override
    public void run() {

        ProgressListener listener = handlerRef.get();

        // The listener is needed for both unpacking and reading, so run fails at once if it has
        // been collected.
        if (listener == null) {
            throw new RuntimeException("messageHandler is null in ExtractSurveyRunnable");
        }

        SurveyManager app = SurveyManager.getInstance();
        app.log("ExtractSurveyRunnable start");

        SurveyInfo selectedSurvey = app.getCurrentSurvey();
        SurveyInfo currentSurvey = new SurveyInfo();

        try (BufferedReader reader = new BufferedReader(
                new FileReader(app.getCurrentSurveyDir() + "/info.txt"), 1024
        )) {

            String content;

            while ((content = reader.readLine()) != null)
                currentSurvey.appendLine(content);

        } catch (FileNotFoundException e) {

            // no survey extracted yet

        } catch (IOException e) {

            SurveyUtils.logError(
                    "IOException beim Laden der aktuell geladenen Survey",
                    e
            );
        }

        // Key and export time must both match to skip unpacking; a newer export of the same survey
        // differs in export time and is unpacked again.
        if (selectedSurvey.getKey().equals(currentSurvey.getKey()) &&
                selectedSurvey.getExportTime().equals(currentSurvey.getExportTime())) {

            SurveyUtils.log("ExtractSurveyRunnable: Ausgewählte Survey " +
                    "ist die aktuell geladene Survey");

        } else {

            SurveyUtils.log("ExtractSurveyRunnable: ich muss auspacken");
            SurveyUtils.extractSurvey(listener);
            SurveyUtils.log("ExtractSurveyRunnable: fertig ausgepackt");

        }

        app.log("extractSurveyTaskExecuted");
        app.log(String.format(
                "P_ID: %s, S_ID: %s",
                app.getCurrentSurvey().getMandantId(),
                app.getCurrentSurvey().getSurveyId()
        ));

        app.setController(listener);

        SurveyReader reader = new SurveyReader(listener);
        reader.read();
    }

}
