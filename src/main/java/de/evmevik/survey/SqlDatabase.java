/*
 * Base class for a SQL store that queues write statements in protectedRows and leaves running
 * them, querying and cursors to subclasses. execute formats values into the SQL text and appends
 * it under writeLock, and flush calls setAutoCommit(true) under the same lock, which the subclass
 * implements. createOrUpgradeSchema queues the table scripts from install assets, flushes, reads
 * the stored schema version and queues the numbered update scripts beyond it. Reads go through
 * querySingle cursors, which callers must close with closeCursor, optionally between lockRead and
 * unlockRead.
 */
package de.evmevik.survey;

import static java.lang.String.format;

import de.evmevik.explicite.AppUtils;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SqlDatabase {
	protected final ArrayList<String> protectedRows = new ArrayList<>();

	// ToDo: Refactoring
	private final Lock readLock = new ReentrantLock();
	private final Lock writeLock = new ReentrantLock();
	protected boolean changed = false;

	/// <summary> Reads an install asset, preferring the encoded copy stored under its MD5 name </summary>
	private static String readAsset(String assetName) {
		// The hashed name is checked first; if that asset exists it is read through
		// XorInputStream, otherwise the plain-named asset is read. Any failure is rethrown
		// unchecked with the asset name.
		String hash = Md5Util.md5(assetName);
		boolean isEncrypted = SurveyUtils.resourceExists(format("install/%s", hash));

		try {
			InputStream input;
			if (isEncrypted) {
				input = AppUtils.openAsset(format("install/%s", hash));
				input = new XorInputStream(input, (byte) 5);
			} else {
				input = AppUtils.openAsset(format("install/%s", assetName));
			}
			return SurveyUtils.readStream(input);
		} catch (Exception ex) {
			throw new RuntimeException(format("Error reading Asset-File install/%s", assetName), ex);
		}

	}

	/**
	 * Creates all essential tables listed in install/ and adds all "zz_updates"
	 * to bring the schema to newest version
	 */
	protected final void createOrUpgradeSchema() {

		addStatement(readAsset("info.sql"));
		addStatement(readAsset("surveys.sql"));
		addStatement(readAsset("results.sql"));
		addStatement(readAsset("quotations.sql"));
		addStatement(readAsset("quotation_count.sql"));
		addStatement(readAsset("error_log.sql"));
		addStatement(readAsset("recordings.sql"));

		// Flushing here makes the queued table scripts run before readSchemaVersion counts the
		// rows in info.
		flush();
		int currentVersion = readSchemaVersion();
		// Update Schema by inserting all "zz_updates_###" statements
		// newer than "currentVersion"
		for (int i = 2; i <= 5; i++) {
			// Example: a stored version of 3 skips i = 2 and 3 and applies scripts 4 and 5 in that
			// order, recording each version after its statements.
			if (currentVersion < i) {
				// Each update script is split on every semicolon and queued one statement at a
				// time.
				String statements[] = readAsset(format(Locale.US, "zz_updates_%s.sql", SurveyUtils.formatZeroPadded(i, 3))).split(";");
				for (String s : statements)
					addStatement(s);
				setAutoCommit(true);
				currentVersion = i;
				setSchemaVersion(i);
			}
		}
	}

	/**
	 * String values are wrapped in single quotes with inner quotes doubled, so O'Neil becomes
	 * 'O''Neil', and are written back into the caller's array. Other values go to String.format
	 * unchanged, so strings take a %s placeholder without quotes.
	 */
	private String formatSql(String sql, Object... sqlValues) {
		for (int i = 0; i < sqlValues.length; i++)
			if (sqlValues[i] instanceof String)
				sqlValues[i] = "'" + ((String) sqlValues[i]).replace("'", "''") + "'";
		// ToDo: Custom format based on strings replace
		return format(sql, sqlValues);
	}

	/**
	 * Queues the formatted statement; string values are quoted
	 */
	public final void execute(String sql, Object... sqlValues) {
		// protectedRows is a plain ArrayList, so appends and flush are serialised by this lock.
		writeLock.lock();
		try {
			addStatement(formatSql(sql, sqlValues));
		} finally {
			writeLock.unlock();
		}
	}

	private void addStatement(String statement) {
		protectedRows.add(statement);
	}

	public final void flush() {
		writeLock.lock();
		try {
			setAutoCommit(true);
		} finally {
			writeLock.unlock();
		}
	}

	public final String getStringOrEmpty(Object cursor, String column) {
		String v = getField(cursor, column);
		if (v == null)
			return "";
		else
			return v;
	}

	/**
	 * Used for SELECT COUNT()
	 */
	public final int queryInt(String table, String condition) {
		// Passes "*" as the field and the condition as given; queryCount passes null for no
		// condition, and the subclass builds the query and decides the default.
		return queryFieldWithDefault(table, "*", condition);
	}

	public final int queryCount(String table) {
		return queryInt(table, null);
	}

	public final Object queryObject(String sql, Object... sqlValues) {
		return querySingle(formatSql(sql, sqlValues));
	}

	private int readSchemaVersion() {
		// An empty info table means the schema was just created from the current scripts, so
		// version 5 is stored and returned and no update script runs.
		if (queryCount("info") == 0) {
			addStatement(format(Locale.US, "INSERT INTO info (version) VALUES (%d)", 5));
			setAutoCommit(true);
			return 5;
		}

		Object result = querySingle("SELECT version FROM info");
		int version = getIntField(result, "version");
		closeCursor(result);

		return version;
	}

	private void setSchemaVersion(int version) {
		addStatement("UPDATE info SET version = " + version);
		setAutoCommit(false);
	}

	/**
	 * Executes the formatted statement directly. Values are inlined, not bound
	 * as parameters ('?').
	 */
	public final void runFormatted(String sql, Object... sqlValues) {
		// Unlike execute, this skips the queue and the write lock and hands the text straight to
		// execRaw.
		execRaw(formatSql(sql, sqlValues));
	}

	/** While set, every statement that runs is logged. */
	public final void setModified(boolean modified) {
		changed = modified;
	}

	/** Runs the statement with everything queued before it, so a following query sees the row. */
	public final void insert(String sql, Object... sqlValues) {
		execute(sql, sqlValues);
		flush();
	}

	public final void resetQuotationCounts(String projectNumber, String surveyNumber) {
		deleteQuotationCounts(projectNumber, surveyNumber);
		flush();
	}

	/**
	 * Only queues the delete; callers must flush. The subquery picks the quotation ids of that
	 * project and survey.
	 */
	public void deleteQuotationCounts(String projectNumber, String surveyNumber) {
		execute("DELETE FROM quotation_count WHERE id IN (SELECT id FROM quotations WHERE P_ID=%s AND S_ID=%s)",
			projectNumber, surveyNumber);
	}

	public final void deleteResults(String projectNumber, String surveyNumber) {
		// Both deletes are queued and flushed together, and the subclass cache is cleared
		// afterwards.
		deleteQuotationCounts(projectNumber, surveyNumber);
		execute("DELETE FROM results WHERE P_ID=%s AND S_ID=%s", projectNumber, surveyNumber);
		flush();
		clearCache();
	}

	public abstract int queryFieldWithDefault(String table, String fieldName, String condition);
	public abstract Object querySingle(String sql);
	public abstract String getField(Object cursor, String fieldName);
	public abstract void setAutoCommit(Boolean enabled);
	public abstract void closeCursor(Object cursor);
	public abstract void execRaw(String rawSQL);
	public abstract int getIntField(Object cursor, String fieldName);
	public abstract void clearCache();
	/**
	 * The tag is not used here; each lockRead must be matched by unlockRead on the same thread, as
	 * ReentrantLock requires.
	 */
	public void lockRead(String tag) { this.readLock.lock(); }
	public void unlockRead() { this.readLock.unlock(); }
}
