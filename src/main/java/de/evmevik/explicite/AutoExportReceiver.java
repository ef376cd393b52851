/*
 * Looks for one survey to export automatically when a broadcast arrives with a network connection,
 * and runs an AutoExportTask for it on a new thread in auto mode with the unexported scope. A
 * survey with auto export and pending interviews is looked up first. If the recordings table has
 * any row, the first survey with auto export replaces that choice. Without a match no task starts.
 */
package de.evmevik.explicite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evmevik.survey.SurveyUtils;
import de.evmevik.survey.AppConstants.ExportScope;

import java.util.Locale;

public class AutoExportReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectionHelper.ConnectionType connectionType = ConnectionHelper.getConnectionType(context);
        // Nothing is exported without a connection.
        if (connectionType == ConnectionHelper.ConnectionType.NOT_CONNECTED) {

            return;
        }

        AppDatabase db = AppDatabase.getInstance();
        boolean found = false;
        // Placeholders, used only once found is set by a query.
        String p_id = "0";
        String s_id = "0";
        int q_id = 0;

        // autoExportSurveyData
        Object resultSet = db.querySingle("SELECT P_ID, S_ID, Q_ID FROM surveys WHERE auto_export = 1 AND not_exported_interviews = 1 LIMIT 1");

        // test if exist an surveyDataupdate
        if (!db.isCursorEmpty(resultSet)) {

            p_id = db.getField(resultSet, "P_ID");
            s_id = db.getField(resultSet, "S_ID");
            q_id = Integer.parseInt(db.getField(resultSet, "Q_ID"));

            found = true;
        }
        // Each cursor is closed before resultSet is reused for the next query.
        db.closeCursor(resultSet);


        // autoExportRecordings: if recordings exist, use any survey with auto export
        resultSet = db.querySingle("SELECT * FROM recordings LIMIT 1");
        boolean hasRecordings = !db.isCursorEmpty(resultSet);
        db.closeCursor(resultSet);
        if (hasRecordings) {
            // When this finds a survey it overwrites any survey chosen by the first query.
            resultSet = db.querySingle("SELECT P_ID, S_ID, Q_ID FROM surveys WHERE auto_export = 1 LIMIT 1");

            if (!db.isCursorEmpty(resultSet)) {
                p_id = db.getField(resultSet, "P_ID");
                s_id = db.getField(resultSet, "S_ID");
                q_id = Integer.parseInt(db.getField(resultSet, "Q_ID"));
                found = true;
            }
            db.closeCursor(resultSet);
        }


        if (!found) {
            SurveyUtils.log("no AutoExport necessary");
            return;
        }

        SurveyUtils.log(String.format(Locale.US, "starting AutoExport for P_ID %s, S_ID %s, Q_ID %d", p_id, s_id, q_id));
        AutoExportTask ae = new AutoExportTask(null, ExportScope.unexported, p_id, s_id, q_id, context);
        ae.setAutoMode();
        Thread taskT = new Thread(ae);
        taskT.start();
    }
}
