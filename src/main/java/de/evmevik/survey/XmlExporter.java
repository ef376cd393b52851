/*
 * Writes the stored interview results of one project, survey and questionnaire as an XML result
 * file, and afterwards flags the written rows as exported. Callers set offset, limit and trigger,
 * call writeXml with a stream, then call markExported, which uses the TANs writeXml collected and
 * the trigger chosen. writeXml reads rows in tan order through a database cursor and turns each
 * into a data element via writeRecord. It flushes the shared xml buffer to the stream after every
 * row. The ExportTask is held weakly; when present it receives progress and attachments and can
 * cancel the run.
 */
package de.evmevik.survey;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.survey.AppConstants.ConnectionMode;
import de.evmevik.survey.AppConstants.ExportScope;

class XmlExporter {

    private static final int CONTROLFILEVERSION = 2;

    private final String projectId;
    private final String surveyId;
    private final int questionId;
    private final ExportScope mode;
    /**
     * Weak so the exporter does not keep a finished task alive; a null task just means no
     * progress, attachments or cancellation.
     */
    private final WeakReference<ExportTask> taskRef;
    /**
     * Only rows with STC_ID above 0 for this project, survey and questionnaire are exported.
     */
    private final String baseWhere;
    /**
     * TANs written by the latest writeXml, in output order; markExported flags exactly these.
     */
    private final ArrayList<String> exportedTans = new ArrayList<>();

    private StringBuilder xml;
    private ConnectionMode trigger;
    private int offset = 0;
    private int limit = 0;
    /**
     * First write failure of the current writeXml; once set, later flushes are dropped until it is
     * thrown at the end.
     */
    private IOException writeError;

    XmlExporter(String projectId,
                String surveyId,
                int questionId,
                ExportScope mode,
                ExportTask task) {

        this.projectId = projectId;
        this.surveyId = surveyId;
        this.questionId = questionId;
        this.mode = mode;
        this.taskRef = new WeakReference<>(task);

        this.baseWhere = String.format(
                Locale.US,
                "STC_ID > 0 AND P_ID=\"%s\" AND S_ID=\"%s\" AND Q_ID=\"%d\"",
                projectId, surveyId, questionId
        );
    }

    void setOffset(int i) {
        offset = i;
    }

    void setLimit(int i) {
        limit = i;
    }

    String buildWhereClause() {
        if (mode == ExportScope.all)
            return baseWhere;
        // Any scope other than all limits the export to rows not yet flagged as exported.
        return baseWhere + " and exported = 0";
    }

    void writeXml(OutputStream out) throws IOException {

        ExportTask task = taskRef.get();
        writeError = null;

        StringBuilder queryBuilder = new StringBuilder("SELECT ");
        queryBuilder.append("tan, ");
        queryBuilder.append("I_ID, ");
        queryBuilder.append("start, ");
        queryBuilder.append("end, ");
        queryBuilder.append("q_order, ");
        queryBuilder.append("STC_ID, ");
        queryBuilder.append("q_version, ");
        queryBuilder.append("q_order_start, ");
        queryBuilder.append("q_order_all, ");
        queryBuilder.append("current_FID, ");
        queryBuilder.append("system_info, ");
        queryBuilder.append("language, ");
        queryBuilder.append("json_extra, ");
        queryBuilder.append("json_data, ");
        queryBuilder.append("json_data_extra, ");
        queryBuilder.append("uniqueID, ");
        queryBuilder.append("paused ");
        queryBuilder.append("FROM results ");
        queryBuilder.append("WHERE ");
        queryBuilder.append(buildWhereClause());
        queryBuilder.append(" ");
        queryBuilder.append("ORDER BY tan");

        // Paging applies only for a positive limit: offset 100 and limit 50 give "LIMIT 100, 50",
        // rows 101 to 150 in tan order, and ORDER BY tan keeps pages consistent.
        if (limit > 0) {
            queryBuilder.append(" ");
            queryBuilder.append("LIMIT ");
            queryBuilder.append(offset);
            queryBuilder.append(", ");
            queryBuilder.append(limit);
        }

        AppDatabase db = AppDatabase.getInstance();
        Object cur = db.querySingle(queryBuilder.toString());
        xml = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
        );

        openTag("resultfile", 0);
        writeHeader();
        openTag("sets", 1);

        // Cleared on each call, so markExported only flags TANs of the latest writeXml.
        exportedTans.clear();

        while (!db.isCursorEmpty(cur)) {

            // On cancellation the cursor is closed and the method returns without closing tags or
            // throwing, so the stream holds an incomplete file and only the TANs written so far
            // are listed.
            if (task != null && !task.active) {
                db.closeCursor(cur);
                db.release();
                return;
            }

            String tan = db.getField(cur, "tan");

            if (task != null)
                task.advance();

            writeRecord(tan, db, cur);
            // Flushing after each record keeps the buffer to about one record.
            flushTo(out);

            exportedTans.add(tan);

            if (!db.hasNextRow(cur))
                break;

        }

        db.closeCursor(cur);
        closeTag("sets", 1);
        db.release();

        newline();
        // Error log entries are appended after the sets element, inside resultfile.
        ErrorLogExport.appendErrorsXml(xml);
        closeTag("resultfile", 0);

        flushTo(out);
        // A failed write is thrown only now, after the cursor is closed.
        if (writeError != null)
            throw writeError;
    }

    private void flushTo(OutputStream out) {
        try {
            // After a failed write nothing more is sent, yet the buffer is still cleared below so
            // it does not grow.
            if (writeError == null)
                out.write(xml.toString().getBytes("UTF8"));
        } catch (IOException e) {
            SurveyUtils.logDebug("sbxmlflush: " + e);
            writeError = e;
        }
        xml.setLength(0);
    }

    private void writeRecord(String tan, AppDatabase db, Object cur) {

        ExportTask task = taskRef.get();

        openTag("data", 2);
        writeElement("I_ID", db.getStringOrEmpty(cur, "I_ID"), 3);
        writeElement("start", db.getStringOrEmpty(cur, "start"), 3);
        writeElement("end", db.getStringOrEmpty(cur, "end"), 3);
        writeElement("q_order", db.getStringOrEmpty(cur, "q_order"), 3);
        writeElement("current_language", db.getStringOrEmpty(cur, "language"), 3);
        writeElement("q_order_start", db.getStringOrEmpty(cur, "q_order_start"), 3);
        writeElement("q_order_all", db.getStringOrEmpty(cur, "q_order_all"), 3);
        writeElement("current_FID", db.getStringOrEmpty(cur, "current_FID"), 3);
        writeElement("q_version", db.getStringOrEmpty(cur, "q_version"), 3);
        writeElement("STC_ID", db.getStringOrEmpty(cur, "STC_ID"), 3);
        writeElement("mobiletan", tan, 3);
        writeElement("uniqueID", db.getStringOrEmpty(cur, "uniqueID"), 3);
        writeElement("system_info", db.getStringOrEmpty(cur, "system_info"), 3);
        // MI_ID comes from the device info, not from the row.
        writeElement("MI_ID", String.valueOf(SurveyManager.getInstance().info.getUniqueId()), 3);
        writeElement("json_extra", db.getStringOrEmpty(cur, "json_extra"), 3);
        writeElement("json_data", db.getStringOrEmpty(cur, "json_data"), 3);
        writeElement("paused", db.getStringOrEmpty(cur, "paused"), 3);

        String json_data_extra = db.getStringOrEmpty(cur, "json_data_extra");
        writeElement("json_data_extra", json_data_extra, 3);

        // Attachments come from the "files" object of json_data_extra: each value is a path, added
        // only when that file exists. Invalid JSON, including an empty string, is logged and the
        // record is still closed normally.
        try {
            JSONObject object = new JSONObject(json_data_extra);
            if (object.has("files")) {
                JSONObject files = object.getJSONObject("files");
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    File uploadFile = new File(files.getString(key));
                    if (uploadFile.exists() && task != null)
                        task.addAttachment(files.getString(key));
                }
            }
        } catch (JSONException e) {
            SurveyUtils.logException(e);
        }

        closeTag("data", 2);
        newline();
    }

    void markExported() {

        if (exportedTans == null)
            return;

        StringBuilder builder = new StringBuilder();

        // Builds the IN list, e.g. TANs 17, 18 and 20 give "17, 18, 20"; the values are inserted
        // as stored.
        for (int i = 0; i < exportedTans.size(); i++) {
            if (i > 0)
                builder.append(", ");
            builder.append(exportedTans.get(i));
        }

        final String field;

        // auto and online have their own timestamp columns, and any other trigger counts as
        // offline; setTrigger must have been called before this switch runs.
        switch (trigger) {
            case auto:
                field = "last_export_auto";
                break;
            case online:
                field = "last_export_online";
                break;
            default:
                field = "last_export_offline";
                break;
        }

        AppDatabase db = AppDatabase.getInstance();

        db.execute(
                "UPDATE results SET exported = 1 WHERE tan IN (%s)",
                builder
        );

        db.execute(
                "UPDATE surveys set %s = %s WHERE P_ID=%s AND S_ID=%s",
                field,
                DateFormatter.formatNow(),
                projectId,
                surveyId
        );

        db.flush();
        db.release();
    }

    void setTrigger(ConnectionMode trigger) {
        this.trigger = trigger;
    }

    /**
     * Each level adds four spaces, so level 3 indents twelve.
     */
    private void indent(int level) {
        for (int i = 0; i < level; i++)
            xml.append("    ");
    }

    private void newline() {
        xml.append("\n");
    }

    private void openTagWithAttr(String tagname, int level, String attributes) {

        newline();
        indent(level);

        xml.append("<");
        xml.append(tagname);

        if (!attributes.equals("")) {
            xml.append(" ");
            xml.append(attributes);
        }

        xml.append(">");
    }

    private void openTag(String tagname, int level) {
        openTagWithAttr(tagname, level, "");
    }

    private void writeEscaped(String value) {
        xml.append(SurveyUtils.escapeHtml(value));
    }

    /**
     * Level 0 adds no line break, which keeps a simple element on one line: writeElement("P_ID",
     * "7", 1) yields a newline, four spaces and <P_ID>7</P_ID>.
     */
    private void closeTag(String tagname, int level) {

        if (level > 0) {
            newline();
            indent(level);
        }

        xml.append("</");
        xml.append(tagname);
        xml.append(">");
    }

    private void writeElementWithAttr(String tagname, String content, int level, String attributes) {
        openTagWithAttr(tagname, level, attributes);
        // Content is escaped through SurveyUtils.escapeHtml; tag names and attributes are written
        // as given.
        writeEscaped(content);
        closeTag(tagname, 0);
    }

    private void writeElement(String tagname, String content, int level) {
        writeElementWithAttr(tagname, content, level, "");
    }

    private void writeHeader() {
        writeElement("P_ID", projectId, 1);
        writeElement("S_ID", surveyId, 1);
        writeElement("Q_ID", String.valueOf(questionId), 1);
        // The customer number is a fixed "1", and export_version carries CONTROLFILEVERSION.
        writeElement("CUSTOMER_NUMBER", "1", 1);
        writeElement("export_time", DateFormatter.formatNow(), 1);
        writeElement("export_version", String.valueOf(CONTROLFILEVERSION), 1);
        newline();
    }

}
