/*
 * Sends survey results and their recording files straight to the server. run first uploads results
 * as gzip-compressed XML in batches of 50, adds the counters from each JSON reply into the fields
 * here, and marks each accepted batch exported. It then brings the recordings table in line with
 * the attachments and the disk, and asks the server which recordings it already holds. The
 * remaining recordings are uploaded one by one under the size limit from the last batch reply. A
 * transport or reply error goes to showError and ends run early; otherwise a final event carries
 * the summary and the per-file errors.
 */
package de.evmevik.survey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;

public class ExportImmediatelyRunnable extends ExportTask {
    /**
     * When set, the start and end of run are logged through SurveyManager.
     */
    boolean verbose;
	/**
	 * Set when a batch reply reports errors_logged; local error-log rows exported at least once
	 * are then deleted at the end of run.
	 */
	private boolean errorsLogged;
	private AppConstants.ConnectionMode exportMode = AppConstants.ConnectionMode.online;
	/**
	 * Overwritten by upload_max_filesize from each batch reply, and left unlimited when no batch
	 * is sent.
	 */
	private int maxFileSize = Integer.MAX_VALUE;
	/**
	 * Running totals summed over all batch replies and shown by buildResultsSummary.
	 */
	private int uploadResultsCount = 0;
	private int importFailCount = 0;
	private int importResultsCount = 0;

	private int importErrorFieldsCount = 0;
	private int importErrorEmptyCount = 0;
	private int importErrorQuestionnaireCount = 0;

	public ExportImmediatelyRunnable(ProgressListener messageHandler,
                                     AppConstants.ExportScope mode, String projectId, String surveyId, int questionId) {
		super(messageHandler, mode, projectId, surveyId, questionId);
	}

	/**
	 * Changes the trigger handed to the exporter from online to auto, so it has to be called
	 * before run.
	 */
	public void setAutoMode() {
		this.exportMode = AppConstants.ConnectionMode.auto;
	} 

	@Override
	public void run() {
		if (verbose)
            SurveyManager.getInstance().log("exportImmediately running");

		errorsLogged = false;
		
		AppDatabase db = AppDatabase.getInstance();
		XmlExporter exporter = new XmlExporter(projectId, surveyId, questionId, mode, this);
		exporter.setLimit(50);
		exporter.setTrigger(exportMode);
		
		if (messageHandler != null)
			messageHandler.onProgress(14);

		// zaehlen wie viel Datensaetze exportiert werden
		if (totalCount == -1) {
			// Counted only when not set in advance, so a caller can supply totalCount.
			totalCount = db.queryInt("results", exporter.buildWhereClause()); 
		}

		if (messageHandler != null)
			messageHandler.onProgress(11);
		
		// Nothing in this loop calls advance, so getProgress has to grow through the exporter,
		// which is given this task.
		while (getProgress() < totalCount) {
			exporter.setOffset(getProgress());
			// In unexported mode each sent batch is marked exported, so the next unsent rows are
			// expected at offset 0 again instead of at the progress count.
			if (mode == AppConstants.ExportScope.unexported) {
				exporter.setOffset(0);
			}

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				GZIPOutputStream gzout = new GZIPOutputStream(bos);
					exporter.writeXml(gzout);
					// The gzip stream has to be closed before toByteArray, so that its trailer is
					// part of the uploaded bytes.
					gzout.close();
                HttpPostRequest hpr = new HttpPostRequest(AppUtils.getServerUrl("https://demo.survey-server.example/"));
				hpr.addParam("m", "6023");
				hpr.addStream("uploadFile", new ByteArrayInputStream(bos.toByteArray()), "uploadFile");
				hpr.send();
				
				String response = hpr.getResponse();
				// A transport error ends run at once: the current batch stays unexported, and the
				// recording sync and clearNotExported are skipped.
				Exception e = hpr.getError();
                if (e != null)
				{
					showError(e.toString());
					return;
				}

				boolean done;
				try {
					// A reply without one of the counter keys throws JSONException inside
					// handleServerResponse and is shown as "Error: " plus its message.
					done = handleServerResponse(response);
				} catch (Exception e2) {
					showError("Error: " + e2.getMessage());
					return;
				}
				
				if (!done)
					return;
			} catch (IOException e1) {
				showError(e1.getMessage());
				return;
			}

			
			// Reached only after the server has accepted the batch.
			exporter.markExported();
		}
		

		StringBuilder err = new StringBuilder();
		ArrayList<String> formatted_errors = new ArrayList<String>();
		Translations translations = Translations.getInstance();
		
		// Registers each existing attachment with its name, absolute path and hash from
		// Md5Util.fileMd5; a row that conflicts with an existing one is skipped.
		if (getAttachments() != null) {
			for (String per : getAttachments()) {
				File f = new File(per);
				if (!f.exists())
					continue;
				
				db.runFormatted("INSERT OR IGNORE INTO recordings (name, full_name, hash) VALUES (%s, %s, %s)",
						f.getName(), f.getAbsolutePath(), Md5Util.fileMd5(f));
				
			}
		}

		ArrayList<String> deleteItems = new ArrayList<String>();
		HashMap<String, String> fileHashes = new HashMap<String, String>();
		// Entries whose file is gone are collected for deletion; the rest make up the name-to-hash
		// list sent to the server.
		Object c = db.querySingle("SELECT name, full_name, hash FROM recordings");
		while (!db.isCursorEmpty(c)) {
			File f = new File(db.getField(c, "full_name"));
			if (f.exists()) {
				fileHashes.put(db.getField(c, "name"), db.getField(c, "hash"));
			} else {
				SurveyUtils.log("before checkUploadFiles: file does not exist: " + db.getField(c, "name"));
				deleteItems.add(db.getField(c, "name"));
			}
			
			if (!db.hasNextRow(c))
				break;
		}

		db.closeCursor(c);

		if (deleteItems.size() > 0) {
			for (String per : deleteItems) {
				db.execute("DELETE FROM recordings WHERE name = %s", per);
			}
			db.flush();
		}

		if (fileHashes.size() > 0) {
			try {
				JSONArray array = new JSONArray();
				for (String per : fileHashes.keySet()) {
					JSONObject item = new JSONObject();
					item.put("name", per);
					item.put("hash", fileHashes.get(per));
					array.put(item);
				}
				
                HttpPostRequest hpr = new HttpPostRequest(AppUtils.getServerUrl("https://demo.survey-server.example/"));
				hpr.addParam("m", "6040");
				hpr.addParam("action", "checkUploadFiles");
				hpr.addParam("files", array.toString());
				
				String s = hpr.getResponse();
				SurveyUtils.log("checkUploadFiles: " + s);
				
				Exception e = hpr.getError();
				if (e != null) {
					showError(e.toString());
					return;
				}
				
				// The names under "files", a string holding a JSON array, are dropped from
				// recordings, so they are not uploaded below; a malformed reply is only logged,
				// and every row stays queued.
				JSONObject respObj = new JSONObject(s);
				if (respObj.has("files")) {
					JSONArray filesArray = new JSONArray(respObj.getString("files"));
					for (int i = 0; i < filesArray.length(); i++) {
						db.execute("DELETE FROM recordings WHERE name = %s", filesArray.get(i));
					}
					
					db.flush();
				}
				
			} catch (JSONException e1) {
				SurveyUtils.logException(e1);
			}
		}

		ArrayList<String> recordingJobs = new ArrayList<String>();
		c = db.querySingle("SELECT full_name FROM recordings");
		while (!db.isCursorEmpty(c)) {
			recordingJobs.add(db.getField(c, "full_name"));
			
			if (!db.hasNextRow(c))
				break;
		}
		db.closeCursor(c);
		
		if (recordingJobs.size() > 0) {
			// Progress starts again and now counts files rather than results.
			reset();
			// 19: Audio Dateien uebertragen
			if (messageHandler != null)
				messageHandler.onProgress(19);
			totalCount = recordingJobs.size();
			
			for (String per : recordingJobs) {
				File toUpload = new File(per);
				long size = toUpload.length();
				
				// A file over the server limit is reported and left in recordings for a later run;
				// with a limit of 1000 bytes, a 1500-byte file is skipped.
				if (size > maxFileSize) {
					String errorMsg = translations.format("uploadMaxFilesize", new Object[] { maxFileSize }) + " "
							+ translations.format("currentFilesize", new Object[] { size });
					formatted_errors.add(toUpload.getName() + ": " + errorMsg);
					continue;
				}

                ProgressReporter pr = new ProgressReporter(AppUtils.getServerUrl("https://demo.survey-server.example/"), messageHandler);
        		pr.addParam("m", "6040");
				pr.addParam("action", "uploadFile");
				pr.addFile("uploadFile", per);
				pr.addParam("uploadFileSize", String.valueOf(size));
		        pr.send();
				
				String s = pr.getResponse();
				SurveyUtils.log("run: " + s);
				Exception e = pr.getError();
				// A transport error stops the run and leaves this file and all later files queued.
				if (e != null) {
					showError(e.toString());
					return;
				}

				
				boolean delete = false;
				try {
					JSONObject respObj = new JSONObject(s);
					// Only a non-zero error with an errorText keeps the row and records the text;
					// a reply without error, or with error 0, counts as success.
					if (respObj.has("error") && (respObj.getInt("error") != 0) && respObj.has("errorText")) {
						formatted_errors.add(toUpload.getName() + ": " + respObj.getString("errorText"));
					} else {
						delete = true;
					}
				} catch (JSONException e1) {
					showError(e1.toString());
					return;
				}

				// The row is found by the bare file name, the same value stored in name when it
				// was inserted.
				if (delete)
					db.execRaw("DELETE FROM recordings WHERE name = \"" + toUpload.getName().replace("\"", "\"\"") + "\"");
				
				advance();
			}
		}

		// Builds an HTML list under the pluralised count; two failures give the heading, ":<br />"
		// and a ul element with two li items.
		if (formatted_errors.size() > 0) {
			err.append(translations.translatePlural("errorsNum", formatted_errors.size()));
			err.append(":<br />");
			err.append("<ul>");
			for (String error : formatted_errors) {
				err.append("<li>");
				err.append(error);
				err.append("</li>");
			}
			err.append("</ul>");
		}

		// nicht exportierte Antworten loeschen
		clearNotExported();

		if (errorsLogged) {
			SurveyUtils.log("run: errorsLogged");
			ErrorLogExport.deleteExportedErrors(1);
		}

		// The final event carries the summary in label and the error list in path; both are ""
		// when there is nothing to report.
		if (messageHandler != null) {
			Message s = new Message();
			s.what = 17;
			s.label = buildResultsSummary();
			s.path = err.toString();
			messageHandler.onEvent(s);
		}
		
		if (verbose)
            SurveyManager.getInstance().log("exportImmediately done");
	}

	private String buildResultsSummary()
	{
		// Empty when no results were uploaded. Otherwise the uploaded and imported counts always
		// appear, and each failure count appears only when it is not zero.
		if (uploadResultsCount == 0)
			return "";

		Translations translations = Translations.getInstance();
		StringBuilder result = new StringBuilder();
		result.append(translations.translatePlural("upload_results_count", uploadResultsCount)).append("\n");
		result.append(translations.translatePlural("import_results_count", importResultsCount)).append("\n");
		if (importFailCount > 0)
			result.append(translations.translatePlural("import_fail_count", importFailCount)).append("\n");
		if (importErrorFieldsCount > 0)
			result.append(translations.translatePlural("import_error_fields1", importErrorFieldsCount)).append("\n");
		if (importErrorEmptyCount > 0)
			result.append(translations.translatePlural("import_error_empty1", importErrorEmptyCount)).append("\n");
		if (importErrorQuestionnaireCount > 0)
			result.append(translations.translatePlural("import_error_questionnaire_version",
					importErrorQuestionnaireCount)).append("\n");
		return result.toString();
	}
	
	/**
	 * errorcode is checked before error, so a reply with both shows the mapped errorcode text.
	 * Either one stops the upload by returning false after showError, and getInt throws when a
	 * counter is missing.
	 */
	private boolean handleServerResponse(String responseStr) throws JSONException {
		JSONObject obj = new JSONObject(responseStr);

		if (obj.has("errorcode")) {
			String errorInfo = obj.has("errorinfo") ? obj.optString("errorinfo") : "";
			showError(getErrorMessage(obj.getString("errorcode"), errorInfo));
			return false;
		}

		if (obj.has("error")) {
			showError(obj.getString("error"));
			return false;
		}
		
		if (obj.has("errors_logged") && obj.getBoolean("errors_logged")) {
			errorsLogged = true;
		}
		
		uploadResultsCount += obj.getInt("upload_results_count");
		importFailCount += obj.getInt("import_fail_count");
		importResultsCount += obj.getInt("import_results_count");
		importErrorFieldsCount += obj.getInt("import_error_fields");
		importErrorEmptyCount += obj.getInt("import_error_empty");
		importErrorQuestionnaireCount += obj.getInt("import_error_questionnaire_version");
		maxFileSize = obj.getInt("upload_max_filesize");

		return true;
	}
	
	/**
	 * Unknown codes fall back to the generic errorOnlineExport text; errorInfo is filled into the
	 * texts for a missing project, survey or questionnaire and for a failed file upload.
	 */
	private String getErrorMessage(String errorCode, String errorInfo)
	{
		Translations translations = Translations.getInstance();
		
		switch (errorCode) {
		case "import_deactivated":
			return translations.translate("errorOnlineExportDeactivated");
		case "project_not_present":
			return translations.format("errorOnlineExportProjectNotPresent", new Object[] { errorInfo});
		case "survey_not_present":
			return translations.format("errorOnlineExportSurveyNotPresent", new Object[] { errorInfo});
		case "questionnaire_not_present":
			return translations.format("errorOnlineExportQuestionnaireNotPresent", new Object[] { errorInfo});
		case "corrupt_data":
			return translations.format("errorOnlineExportCorruptData", new Object[] { });
		case "file_upload_failed":
			return translations.format("errorOnlineExportFileUploadFailed", new Object[] { errorInfo});
		default:
			return translations.translate("errorOnlineExport");
		}
	}
	
	/**
	 * Without a handler the message is only logged; otherwise it goes out as an event with what 18
	 * and the text in path.
	 */
	private void showError(String errorMsg)
	{
		if (messageHandler == null)
		{
            SurveyUtils.log("showError: " + errorMsg);
			return;
		}

		Message s = new Message();
		s.what = 18;
		s.path = errorMsg;
		messageHandler.onEvent(s);
	}
}
