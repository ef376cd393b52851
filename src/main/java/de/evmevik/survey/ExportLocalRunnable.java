/*
 * Writes the selected results to a local export file and then handles their attachments. run sends
 * the exporter's XML through gzip and then an XOR stream into the file after a "002_" prefix, so a
 * reader has to strip the prefix, undo the XOR and then gunzip. After a good write it calls
 * uploadFile, which does nothing here and is overridden by ExportUploadRunnable. It then marks the
 * records exported unless failed is set, and copies or zips the attachments. When noProgress is
 * false, messageHandler receives progress updates and a final event.
 */
package de.evmevik.survey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.evmevik.explicite.AppDatabase;
import de.evmevik.explicite.AppUtils;

class ExportLocalRunnable extends ExportTask {
    private final File outputFile;
	/**
	 * The archives made by the last exportAsZip call, in the order they were created;
	 * ExportUploadRunnable uploads from this list.
	 */
	ArrayList<File> zipFiles;
    /**
     * When true, run and exportAsZip send nothing to messageHandler.
     */
    boolean noProgress;
	/** Set when the export file could not be written or did not reach the server. */
	boolean failed;

	ExportLocalRunnable(ProgressListener messageHandler, AppConstants.ExportScope mode, String projectId, String surveyId,
                        int questionId, File outputFile) {
		super(messageHandler, mode, projectId, surveyId, questionId);
		this.outputFile = outputFile;
	}

	@Override
	public void run() {
		Translations translations = Translations.getInstance();
		
		XmlExporter exporter = new XmlExporter(projectId, surveyId, questionId, mode, this);
		exporter.setTrigger(AppConstants.ConnectionMode.offline);
		// messageHandler has to be non-null whenever noProgress is false.
		if (!noProgress)
			messageHandler.onProgress(14);

		// 10: zaehlen wie viel Datensaetze exportiert werden
		if (totalCount == -1)
			totalCount = AppDatabase.getInstance().queryInt("results", exporter.buildWhereClause());

        if (!noProgress)
    		messageHandler.onProgress(10);
		
		// Data flows from gzip through XOR into the file. The streams are closed innermost first,
		// so the gzip trailer passes through the XOR stream before the file closes.
		try (FileOutputStream fout = new FileOutputStream(outputFile)) {
			fout.write("002_".getBytes());
			XorOutputStream xout = new XorOutputStream(fout, (byte)5);

			GZIPOutputStream gzout = new GZIPOutputStream(xout);
			
				exporter.writeXml(gzout);
				gzout.close();
			xout.close();
			fout.close();
		} catch (IOException e) {
			SurveyUtils.logError("ExportLocalRunnable.run: ", e);
			// The file is not complete, so its records stay unexported.
			failed = true;
			if (!noProgress) {
				Message s = new Message();
				s.what = 16;
				s.label = e.toString();
				messageHandler.onEvent(s);
			}
			return;
		}

		// Inform Android OS about the new file.
		AppUtils.scanFile(outputFile);
		
		// Ist es noetig die Datei auf dem Server abzulegen?
		if (totalCount > 0) {
			// totalCount still holds the result count at this point; exportFiles resets it later
			// for the attachments.
			uploadFile(outputFile);
		}
		// Records whose upload failed stay unexported.
		if (!failed)
			exporter.markExported();
		
		// Runs even when the upload failed, and its text goes into the final event's path.
		String errMsg = exportFiles();

		// nicht exportierte Antworten loeschen
		clearNotExported();
		ErrorLogExport.deleteExportedErrors(5);
		
		if (!noProgress) {
            Message s = new Message();
			s.what = 15;
            s.label = translations.format("fileCreatedWithName", new Object[]{outputFile.getName()});
			s.path = errMsg;
			messageHandler.onEvent(s);
		}
	}

	/**
	 * Returns "" when there are no attachments or all went well, and an error text otherwise; an
	 * unknown destination gives a message that names it.
	 */
	String exportFiles() {
		// put files in folder <parent>/files or zip them
		String errMsg = "";
		SurveyManager sm = SurveyManager.getInstance();
		
		if ((getAttachments() == null) || (getAttachments().size() == 0))
			return "";
		
		switch (sm.getController().exportFilesDestination) {
		case files:
			errMsg = exportAsFiles();
			break;
		case zip:
			errMsg = exportAsZip();
			break;
		default:
			errMsg = "undefined exportFileDestination " + sm.getController().exportFilesDestination;
		}
		
		return errMsg;
	}

    String exportAsZip() {
		String name = outputFile.getParent();
		String f = outputFile.getName();
		// Drops the last four characters, the length of ".zip": "export.zip" becomes "export", and
		// archives are named "export_" plus the formatted index plus ".zip" in the same folder.
		String zipName = f.substring(0, f.length() - ".zip".length());

		reset();
		totalCount = getAttachments().size();
        if (!noProgress)
            messageHandler.onProgress(20);

		byte[] buffer = new byte[1024];
		zipFiles = new ArrayList<File>();
		
		try {
			File zipFile = null;
			FileOutputStream fos = null;
			ZipOutputStream zos = null;
			long zipSize = 0L;
            int zipIndex = 1;

			// A split happens only while an archive is open, so a single file over 64 MB still
			// gets an archive of its own. Files of 40 MB and then 30 MB land in two archives.
			// Sizes are raw file lengths, and compression level 0 keeps each archive close to
			// their sum.
			for (String per : getAttachments()) {
				File file = new File(per);
				
				// start a new archive once the current one would exceed 64 MB
				if ((fos != null) && (file.length() + zipSize > 67108864L)) {
					zos.close();
					fos.close();
					AppUtils.scanFile(zipFile);
                    zipIndex++;
					fos = null;
					zipSize = 0L;
				}
				
				if (fos == null) {
					zipFile = new File(name, zipName + "_" + SurveyUtils.formatZeroPadded(zipIndex, 3) + ".zip");
					zipFiles.add(zipFile);
					fos = new FileOutputStream(zipFile);
                    zos = new ZipOutputStream(fos);
                    zos.setLevel(/*compression*/ 0);
                }
					
				zipSize += file.length();

				FileInputStream in = new FileInputStream(file);
				ZipEntry ze= new ZipEntry(file.getName());
				zos.putNextEntry(ze);
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
						
				zos.closeEntry();
				in.close();
                advance();
			}
			
	    	zos.close();
	    	fos.close();
			AppUtils.scanFile(zipFile);
		} catch (Exception e) {
			return e.toString();
		}
		
    	return "";
    }

	/**
	 * Moves rather than copies: each source is deleted after its copy, and missing sources are
	 * skipped. The first copy error returns a message, and files moved before it stay moved.
	 */
	private String exportAsFiles() {
		Translations translations = Translations.getInstance();
		
		File attachDir = new File(outputFile.getParent(), "files");
		attachDir.mkdirs();
		if (!attachDir.exists() || !attachDir.isDirectory()) {
			return translations.format("errorCreateDir", new Object[] { attachDir.toString() });
		}

		reset();
		totalCount = getAttachments().size();
		
		// 21: exportFiles
		messageHandler.onProgress(21);
		
		for (String per : getAttachments()) {
			File file = new File(per);
			if (!file.exists())
				continue;
			
			File dest = new File(attachDir, file.getName());
			try {
				SurveyUtils.copyFile(file, dest);
			} catch (IOException e) {
				SurveyUtils.logException(e);
				return e.toString();
			}
			AppUtils.scanFile(dest);
			file.delete();
			advance();
		}
		
		return "";
	}

	/**
	 * Does nothing here, so only a write error sets failed; a subclass can upload the file and set
	 * failed when that fails.
	 */
	void uploadFile(File file) {

	}
}
