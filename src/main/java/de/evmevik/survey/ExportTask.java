/*
 * Base for export jobs run as Runnables. It carries the export scope and the project, survey and
 * questionnaire ids, counts exported records through advance and collects attachment paths. It can
 * also reset a survey's not-exported counter. XmlExporter checks active to stop early and calls
 * advance and addAttachment for each record.
 */
package de.evmevik.survey;

import java.util.ArrayList;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.survey.AppConstants.ExportScope;

abstract class ExportTask implements Runnable {

    final ProgressListener messageHandler;
    final ExportScope mode;
    final String projectId;
    final String surveyId;
    final int questionId;

    /**
     * Must hold the record count before advance is called; while it is -1 the percentages stay
     * negative and no event is sent.
     */
    int totalCount = -1;
    boolean active = true;

    private int progress = 0;
    private long lastPercent = 0;
    /**
     * Created on the first addAttachment, so getAttachments returns null until a file has been
     * added.
     */
    private ArrayList<String> attachments;

    ExportTask(ProgressListener messageHandler,
               ExportScope mode,
               String projectId,
               String surveyId,
               int questionId) {
        this.messageHandler = messageHandler;
        this.mode = mode;
        this.projectId = projectId;
        this.surveyId = surveyId;
        this.questionId = questionId;
    }

    int getProgress() {
        return progress;
    }

    void reset() {
        progress = 0;
        lastPercent = 0;
    }

    ArrayList<String> getAttachments() {
        return (attachments);
    }

    final void addAttachment(String filename) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        attachments.add(filename);
    }

    final void advance() {

        progress++;

        if (messageHandler == null) {
            return;
        }

        // An event goes out only when the rounded percent grows: with totalCount 200, progress 1
        // gives 1 and is sent, and progress 2 also gives 1 and is skipped.
        long percent = Math.round((double) progress / totalCount * 100.);

        if (percent > lastPercent) {
            lastPercent = percent;
            Message event = new Message();
            // export progress message
            event.what = 12;
            event.progress = percent;
            messageHandler.onEvent(event);
        }

    }

    final void clearNotExported() {
        AppDatabase db = AppDatabase.getInstance();
        db.execute(
                "UPDATE surveys SET not_exported_interviews = 0 WHERE P_ID=%s AND S_ID=%s",
                projectId,
                surveyId
        );
        db.flush();
    }

}
