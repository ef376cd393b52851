/*
 * Runs the local export without progress messages, then uploads the export file and each zipped
 * attachment archive to the server. Upload progress is reported with codes 101 and 102. An upload
 * error on the export file sets failed, which keeps run from marking the records exported.
 */
package de.evmevik.survey;

import java.io.File;

import de.evmevik.explicite.AppUtils;

class ExportUploadRunnable extends ExportLocalRunnable {

	ExportUploadRunnable(ProgressListener messageHandler, AppConstants.ExportScope mode, String projectId, String surveyId,
			int totalCount, File outputFile) {
		super(messageHandler, mode, projectId, surveyId, totalCount, outputFile);
		noProgress = true;
	}

	/**
	 * Always zips, whatever the controller's destination, and deletes each archive after its
	 * upload whether or not the upload worked.
	 */
	@Override
	protected String exportFiles() {
		// zip the attachments and upload each archive
		if ((getAttachments() == null) || (getAttachments().size() == 0))
			return "";

		exportAsZip();
        if (zipFiles == null)
            return "";

		for (File file : zipFiles) {
            uploadFile(file);
            file.delete();
        }
		
		return "";
	}

    @Override
    void uploadFile(File file) {
        ProgressReporter pr = new ProgressReporter(AppUtils.getServerUrl("https://demo.survey-server.example/"), messageHandler);
        pr.progressCode = 102;
        pr.startCode = 101;
		pr.addParam("m", "6040");
		pr.addParam("action", "uploadFile");
		pr.addFile("uploadFile", file.getAbsolutePath());
		pr.addParam("uploadFileSize", String.valueOf(file.length()));
        pr.send();
        if (pr.getError() != null)
            failed = true;
    }
}
