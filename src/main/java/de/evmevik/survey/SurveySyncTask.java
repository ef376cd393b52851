/*
 * Brings the device's survey list in line with the server. Surveys in the deleted, archived,
 * notMobile or notAssigned state first upload their unexported results and are then removed. Each
 * selected survey is then downloaded, its info file written, and it is made the current survey.
 * run calls computeTotal, dropDeletedSurveys and addNewSurveys in that order, and each survey the
 * two loops process advances a shared done counter against total. Progress and status texts reach
 * the handler as Message events, and run ends with onProgress(100).
 */
package de.evmevik.survey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import de.evmevik.explicite.AppUtils;
import de.evmevik.survey.AppConstants.ExportScope;

class SurveySyncTask implements Runnable {

    private final ProgressListener handler;
    private final SurveyManager appContext;
    private final Translations messages;
    /**
     * done and total feed advanceProgress; total is fixed by computeTotal before either loop
     * starts.
     */
    private int done;
    private int total;

    SurveySyncTask(ProgressListener handler) {
        this.handler = handler;
        this.appContext = SurveyManager.getInstance();
        this.messages = Translations.getInstance();
    }

    @Override
    public void run() {
        computeTotal();
        dropDeletedSurveys();
        addNewSurveys();

        if (handler != null) {
            handler.onProgress(100);
        }
    }

    private void computeTotal() {

        // Counts the same four states that dropDeletedSurveys handles, plus the selected surveys:
        // 2 to drop and 3 selected give total 5, so each step adds 20 percent.
        this.total = 0;

        for (SurveyInfo info : appContext.getSurveys()) {
            SurveyInfo.SurveyState state = info.getState();
            if (state == SurveyInfo.SurveyState.deleted
                    || state == SurveyInfo.SurveyState.archived
                    || state == SurveyInfo.SurveyState.notMobile
                    || state == SurveyInfo.SurveyState.notAssigned) {
                total++;
            }
        }

        total += appContext.getSelectedSurveys().size();

    }

    private void advanceProgress() {

        if (handler == null) {
            return;
        }

        // done only counts while a handler exists; the percent is rounded, e.g. done 1 of 3 gives
        // 33.
        done++;

        Message message = new Message();
        // overall sync progress message
        message.what = 104;
        message.progress = Math.round((double) done / total * 100.);
        handler.onEvent(message);
    }

    private void dropDeletedSurveys() {

        SurveyInfo.SurveyState s;

        for (SurveyInfo info : appContext.getSurveys()) {

            s = info.getState();

            // && binds tighter than ||, so a survey is skipped when it is in none of the four
            // states or when there is no handler; without a handler nothing is dropped.
            if (s != SurveyInfo.SurveyState.deleted
                    && s != SurveyInfo.SurveyState.archived
                    && s != SurveyInfo.SurveyState.notMobile
                    && s != SurveyInfo.SurveyState.notAssigned
                    || handler == null)
                continue;

            Message message = new Message();
            // status text message
            message.what = 70;
            message.label = messages.format("fieldManagementDroppingSurvey", new Object[]{info.getSurveyName()});
            handler.onEvent(message);

            String ts = DateFormatter.formatFileTimestamp();
            String projectId = info.getMandantId();
            String surveyId = info.getSurveyId();

            File file;

            try {
                // The temporary export file name joins the device id, project, survey and a
                // timestamp; if it cannot be created, run ends with a RuntimeException.
                file = AppUtils.createCacheFile(
                        String.format(
                                Locale.US,
                                "mobile_dropped_%d_%s_%s_%s_",
                                appContext.info.getUniqueId(),
                                projectId,
                                surveyId,
                                ts
                        ),
                        "ans"
                );
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            ExportUploadRunnable reader = new ExportUploadRunnable(
                    handler,
                    ExportScope.unexported,
                    projectId,
                    surveyId,
                    SurveyUtils.parseIntOrZero(info.getQuestionnaireId()),
                    file
            );

            // The upload runs on its own thread, but join waits for it, so surveys are dropped one
            // after another and reader.failed is settled before it is checked.
            Thread thread = new Thread(reader);
            thread.start();

            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            file.delete();

            // A survey whose results did not reach the server stays for the next sync.
            if (!reader.failed)
                appContext.deleteSurvey(info);
            advanceProgress();
        }
    }

    private void addNewSurveys() {

        Throttle throttle = new Throttle(50);

        for (SurveyInfo info : appContext.getSelectedSurveys()) {

            // getIndex serves as the expected download size in bytes for the percentages: with
            // 10240 and 2048 bytes read so far, percentNow is 20.
            double size = info.getIndex();
            String projectId = info.getMandantId();
            String surveyId = info.getSurveyId();

            if (handler != null) {
                handler.onProgress(101);
                Message message = new Message();
                // status text message
                message.what = 70;
                message.label = messages.format("fieldManagementAddingSurvey", new Object[]{info.getSurveyName()});
                handler.onEvent(message);
            }

            BufferedInputStream in = null;
            FileOutputStream fout = null;

            try {

                URL url = new URL(
                        AppUtils.getServerUrl("https://demo.surveys.example/") + "?m=6040&action=downloadNewRelease"
                                + "&P_ID=" + projectId
                                + "&S_ID=" + surveyId
                );

                in = new BufferedInputStream(url.openStream());
                // The target is resolved through fileInDirectory, which throws if the ids from the
                // survey list would place the file outside the surveys folder.
                File file = fileInDirectory(
                        appContext.getSurveysDir(),
                        projectId + "_" + surveyId + ".suz"
                );

                fout = new FileOutputStream(file);
                byte data[] = new byte[1024];
                int count;
                long percentBefore = 0;
                int read = 0;

                while ((count = in.read(data, 0, 1024)) != -1) {
                    fout.write(data, 0, count);

                    read += count;
                    long percentNow = Math.round(read / size * 100.);

                    // A download event is sent only when the rounded percent rises, and each send
                    // first waits on the throttle.
                    if (percentNow > percentBefore) {
                        Message message = new Message();
                        // download progress message
                        message.what = 102;
                        message.progress = percentNow;

                        if (handler != null) {
                            throttle.waitForInterval();
                            handler.onEvent(message);
                        }

                        percentBefore = percentNow;
                    }
                }

                // The downloaded file is parsed, its raw text saved as the matching .info file,
                // and it becomes the current survey; any failure in this block is only logged and
                // the loop moves on.
                SurveyInfo temp = SurveyUtils.loadSurveyFromFile(file);
                file = fileInDirectory(appContext.getSurveyInfoDir(), projectId + "_" + surveyId + ".info");
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(temp.getRawText().toString());
                }
                appContext.setCurrentSurvey(temp);

            } catch (Exception e) {
                SurveyUtils.logError("addSurveys: ", e);
            } finally {

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Progress advances even after a failed download, so done still reaches total.
            advanceProgress();
        }

    }

    /**
     * Rejects names that resolve outside dir after canonicalisation, such as "../x.suz". The
     * separator is appended before the prefix test so that a sibling such as surveys2 does not
     * pass as being inside surveys.
     */
    private static File fileInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

}
