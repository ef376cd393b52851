/*
 * Runs the inherited immediate export for the given scope, focus ids and question, then broadcasts
 * an AUTO_EXPORT intent once that export has returned.
 */
package de.evmevik.explicite;

import android.content.Context;
import android.content.Intent;

import de.evmevik.survey.AppConstants;
import de.evmevik.survey.ExportImmediatelyRunnable;
import de.evmevik.survey.ProgressListener;

class AutoExportTask extends ExportImmediatelyRunnable implements Runnable
{
    private final Context context;

    AutoExportTask(ProgressListener progressListener, AppConstants.ExportScope exportScope, String focus_projectId, String focus_surveyId, int questionId, Context context)
    {
        super(progressListener, exportScope, focus_projectId, focus_surveyId, questionId);
        this.context = context;
    }

    @Override
    public void run()
    {
        // The broadcast is sent only after super.run() returns, so an exception thrown by the
        // export skips it.
        super.run();
        Intent intent = new Intent();
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setAction("de.evmevik.explicite.AUTO_EXPORT").setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
