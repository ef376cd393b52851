/*
 * Keeps error reports in the error_log table and writes them out as XML for exports. logReport
 * gathers context from SurveyManager and inserts one row with exported_times 0. appendErrorsXml
 * writes every row into the caller's buffer and then raises exported_times on all rows.
 * deleteExportedErrors later removes rows whose count has reached a threshold. The last two are
 * synchronized on the class, so a deletion cannot run in the middle of an XML build.
 */
package de.evmevik.survey;

import java.util.LinkedHashMap;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppSurveyController;

public class ErrorLogExport {

    /**
     * Doubles each double quote, the escaping this package also uses when a name is put inside a
     * double-quoted SQL literal by hand.
     */
    private static String escapeQuotes(String str)
    {
        return str.replace("\"", "\"\"");
    }

    /**
     * With 1, a row goes after its first export; with 5, it survives four exports.
     */
    static synchronized void deleteExportedErrors(int maxExportedCount) {
        // Fehlerprotokolldatensätze löschen, die bereits mindestens maxExportedCount mal exportiert wurden
        AppDatabase.getInstance().execRaw("DELETE FROM error_log WHERE exported_times >= "
                        + maxExportedCount);

    }

    /**
     * Appends one error element per row, in id order, inside errors; an empty table still yields
     * the opening and closing tags. Only info, report and userlog go through escapeHtml.
     */
    static synchronized void appendErrorsXml(StringBuilder sb) {
        sb.append("<errors>\n");

        AppDatabase db = AppDatabase.getInstance();
        Object errCursor = db.querySingle("SELECT log_type, datetime, report, userlog, version_name, info," +
                " customer_number, p_id, s_id, q_id FROM error_log ORDER BY id");

        // The cursor is checked for a current row before the first read; hasNextRow has to move to
        // the next row, and the loop stops when it returns false.
        while (!db.isCursorEmpty(errCursor)) {
            sb.append("<error");
            sb.append(" log_type=\"").append(db.getField(errCursor, "log_type")).append("\"");
            sb.append(" datetime=\"").append(db.getField(errCursor, "datetime")).append("\"");
            sb.append(" customer_number=\"").append(db.getField(errCursor, "customer_number")).append("\"");
            sb.append(" version_name=\"").append(db.getField(errCursor, "version_name")).append("\"");
            sb.append(" P_ID=\"").append(db.getField(errCursor, "p_id")).append("\"");
            sb.append(" S_ID=\"").append(db.getField(errCursor, "s_id")).append("\"");
            sb.append(" Q_ID=\"").append(db.getField(errCursor, "q_id")).append("\"");
            sb.append(">\n");

            sb.append("<info>\n");
            sb.append(SurveyUtils.escapeHtml(db.getField(errCursor, "info")));
            sb.append("\n");
            sb.append("</info>\n");

            sb.append("<report>\n");
            sb.append(SurveyUtils.escapeHtml(db.getField(errCursor, "report")));
            sb.append("\n");
            sb.append("</report>\n");

            sb.append("<userlog>\n");
            sb.append(SurveyUtils.escapeHtml(db.getField(errCursor, "userlog")));
            sb.append("\n");
            sb.append("</userlog>\n");

            sb.append("</error>\n");

            if (!db.hasNextRow(errCursor))
                break;
        }

        // After the cursor is closed, every row's exported_times goes up by one per call, which is
        // the count deleteExportedErrors compares.
        db.closeCursor(errCursor);

        // zählen, wie oft ein Datensatz exportiert wurde
        db.execRaw("UPDATE error_log set exported_times = exported_times + 1");

        sb.append("</errors>\n");
    }

    /**
     * Never throws: any failure while collecting context or inserting is only logged through
     * logError.
     */
    public static void logReport(AppConstants.ScriptScope type, String report) {
        try {
            LinkedHashMap<String, String> reportItems = new LinkedHashMap<String, String>();

            String p_id = "";
            String s_id = "";
            String q_id = "";

            SystemInfo si = SurveyManager.getInstance().info;

            reportItems.put("CUSTOMER_NUMBER", "1");

            SurveyManager sm = SurveyManager.getInstance();
            String masterFile = sm.getLog();
            // The userlog column stores "" when SurveyManager has no log.
            if (masterFile == null)
                masterFile = "";

            AppSurveyController qu = sm.getController();
            // Without a controller, P_ID, S_ID and Q_ID stay "" in the row, and info notes the
            // missing instance instead.
            if (qu == null) {
                reportItems.put("Mobilingress", "no Instance");
            }
            else {
                p_id = qu.projectId;
                s_id = qu.surveyId;
                q_id = String.valueOf(qu.questionnaire.getId());

                reportItems.put("P_ID", p_id);
                reportItems.put("S_ID", s_id);
                reportItems.put("Q_ID", q_id);
            }
            reportItems.put("Version", si.getVersionInfo());
            reportItems.put("SystemInfos", si.toString());
            reportItems.put("DateTime", DateFormatter.formatNow());

            StringBuilder info = new StringBuilder();
            // LinkedHashMap keeps insertion order, so info reads like "CUSTOMER_NUMBER: 1\nP_ID:
            // 7\n..." with Version, SystemInfos and DateTime last.
            for (String key : reportItems.keySet()) {
                info.append(key).append(": ").append(reportItems.get(key)).append("\n");
            }

            // exported_times starts at 0, so the row appears in the next appendErrorsXml output.
            String sql = "INSERT INTO error_log (log_type, datetime, report, userlog, version_name, info, " +
                    "customer_number, p_id, s_id, q_id, exported_times) VALUES (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 0)";
            AppDatabase.getInstance().runFormatted(sql, type.toString(),
                    DateFormatter.formatNow(),
                    escapeQuotes(report),
                    escapeQuotes(masterFile),
                    escapeQuotes(si.getVersionInfo()),
                    escapeQuotes(info.toString()),
                    "1",
                    p_id, s_id, q_id);
        } catch (Exception e) {
            SurveyUtils.logError("logReport", e);
        }
    }
}
