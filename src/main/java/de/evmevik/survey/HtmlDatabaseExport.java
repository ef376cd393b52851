/*
 * Dumps a fixed list of database tables into one HTML page. buildDatabaseHtml calls appendTable
 * for each table in turn, and appendTable writes every row of SELECT * plus the given suffix, such
 * as an ORDER BY, as a bordered table.
 */
package de.evmevik.survey;

import java.util.ArrayList;

import de.evmevik.explicite.AppDatabase;

public class HtmlDatabaseExport {
    public static String buildDatabaseHtml() {
        StringBuilder html = new StringBuilder();

        html.append("<html><head></head><body id=\"theBody\" bgcolor=\"#FFFFFF\" text=\"#000000\">");

        appendTable(html, "info", "");
        appendTable(html, "surveys", "ORDER BY P_ID, S_ID");
        appendTable(html, "results", "ORDER BY tan");
        appendTable(html, "recordings", "");
        appendTable(html, "quotations", "");
        appendTable(html, "quotation_count", "");
        appendTable(html, "error_log", "");

        html.append("</body></html>");
        return html.toString();
    }

    private static void appendTable(StringBuilder html, String tableName, String sql) {
        AppDatabase db = AppDatabase.getInstance();

        Object c = db.querySingle("SELECT * FROM " + tableName + " " + sql);

        // Spaltennamen auslesen
        ArrayList<String> colNames = db.getColumnNames(c);

        html.append("<h1>").append(tableName).append("</h1>");
        html.append("<table style=\"border-collapse:collapse\" border=\"1\">");
        int i = 0;
        while (!db.isCursorEmpty(c)) {
            // The header row repeats every 10 rows, so 25 rows get headers before rows 1, 11 and
            // 21; an empty table gets only its heading and an empty table element.
            if (i % 10 == 0)
            {
                html.append("<tr>");
                for (String cn : colNames) {
                    html.append("<th>").append(cn).append("</th>");
                }
                html.append("</tr>");

            }
            html.append("<tr>");
            for (String cn : colNames) {
                // Cell values go through escapeHtml; column names and the table name do not.
                html.append("<td align=\"right\">").append(SurveyUtils.escapeHtml(db.getField(c, cn))).append("</td>");
            }
            html.append("</tr>");
            i++;

            // hasNextRow has to step the cursor to the next row; the loop ends when it returns
            // false.
            if (!db.hasNextRow(c))
                break;
        }

        db.closeCursor(c);
        html.append("</table>");
    }

}
