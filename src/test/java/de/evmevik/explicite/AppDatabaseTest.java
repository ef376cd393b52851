/*
 * Checks the app's SQLite layer against a new, empty database file for each test, which
 * freshDatabase provides by dropping the singleton and deleting the file. The tests cover the
 * tables built from the schema scripts, writing and reading rows with formatted SQL, failed
 * statements, the upgrade of an older schema, and an uncaught exception being written to
 * error_log. All of them go through AppDatabase's formatting helpers, which take a template and
 * arguments, and through the one shared instance.
 */
package de.evmevik.explicite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.util.IllegalFormatException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.evmevik.survey.HtmlDatabaseExport;

/**
 * WebView calls are recorded through the shadow because the last test opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class AppDatabaseTest {
	AppDatabase db;

	/** Each test starts from a new, empty database file. */
	@Before
	public void freshDatabase() throws Exception {
		// The singleton field is cleared by reflection and the file is deleted, so the getInstance
		// call below runs the schema scripts again.
		MainScreen.forgetDatabase();
		db = AppDatabase.getInstance();
	}

	@Test
	public void schemaIsCreatedFromTheAssetScripts() {
		// queryInt counts rows in the table that match the condition; all seven names must be
		// present as tables.
		assertEquals(7, db.queryInt("sqlite_master", "type = 'table' AND name IN ('info', 'surveys', 'results', 'quotations', 'quotation_count', 'error_log', 'recordings')"));
		assertEquals(1, db.queryInt("info", "version = 5"));
	}

	@Test
	public void surveyAndResultRowsReadBack() {
		// The value holds an apostrophe and tags, so reading it back exactly shows that the
		// arguments are quoted before they reach SQL.
		db.execute("INSERT OR IGNORE INTO surveys (P_ID, S_ID, survey_name) VALUES (%s, %s, %s)", "7", "3", "Shop's <b>survey</b>");
		db.insert("INSERT INTO results (P_ID, S_ID, Q_ID, STC_ID, json_data) VALUES (%s, %s, %s, 5, %s)", "7", "3", "1", "[{\"FID\":1}]");
		Object cursor = db.queryObject("SELECT s.survey_name, r.json_data FROM surveys s JOIN results r ON r.P_ID = s.P_ID WHERE r.STC_ID = %d", 5);
		assertEquals("Shop's <b>survey</b>", db.getField(cursor, "survey_name"));
		assertEquals("[{\"FID\":1}]", db.getField(cursor, "json_data"));
		db.closeCursor(cursor);
		// The HTML export must escape < and > as entities but keep the apostrophe as it is.
		assertTrue(HtmlDatabaseExport.buildDatabaseHtml().contains("Shop's &lt;b&gt;survey&lt;/b&gt;"));
	}

	@Test
	public void failedStatementsLeaveTheDatabaseToOtherThreads() throws Exception {
		// Each bad statement must throw rather than fail silently; a %d given the String "x" fails
		// while formatting, as String.format does.
		assertThrows(RuntimeException.class, () -> db.querySingle("SELECT * FROM missing"));
		assertThrows(RuntimeException.class, () -> db.queryInt("missing", null));
		assertThrows(IllegalFormatException.class, () -> db.execute("DELETE FROM results WHERE tan = %d", "x"));
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The insert, query and count run on another thread, and the 10-second get turns a
			// database held by the failed calls into a TimeoutException instead of a hang; the
			// count is 1 because nothing before this row was stored.
			assertEquals(1, (int) other.submit(() -> {
				db.insert("INSERT INTO results (P_ID, S_ID, Q_ID, STC_ID) VALUES (%s, %s, %s, 5)", "7", "3", "1");
				db.closeCursor(db.querySingle("SELECT * FROM results"));
				return db.queryCount("results");
			}).get(10, TimeUnit.SECONDS));
		} finally {
			// shutdownNow also stops the worker when get timed out.
			other.shutdownNow();
		}
	}

	@Test
	public void olderSchemaGetsTheColumnsOfItsUpdates() throws Exception {
		// error_log is rebuilt without the exported_times column and the version is set back to 3,
		// so the database looks like an older install.
		db.runFormatted("DROP TABLE error_log");
		db.runFormatted("CREATE TABLE error_log (id INTEGER PRIMARY KEY AUTOINCREMENT, report TEXT)");
		db.runFormatted("UPDATE info SET version = %d", 3);
		// The private constructor is called by reflection to open a second instance on the same
		// file, so its upgrade runs even though getInstance already has an instance.
		Constructor<AppDatabase> open = AppDatabase.class.getDeclaredConstructor();
		open.setAccessible(true);
		AppDatabase reopened = open.newInstance();
		assertEquals(1, reopened.queryInt("pragma_table_info('error_log')", "name = 'exported_times'"));
		assertEquals(1, reopened.queryInt("info", "version = 5"));
	}

	@Test
	@SuppressWarnings("removal")
	public void uncaughtExceptionLandsInTheErrorLog() throws Exception {
		// Logging in to survey 7_3 sets the project that the error row must carry as p_id '7'.
		new MainScreen().loggedIn();
		// Every permission is allowed except exit, which throws; if the handler calls System.exit,
		// the test JVM keeps running and the catch below takes the exception.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(noExit);
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (SecurityException expected) {
		} finally {
			// The manager is removed again so that later tests run without it.
			System.setSecurityManager(null);
		}
		assertEquals(1, AppDatabase.getInstance().queryInt("error_log", "log_type = 'global' AND report LIKE '%boom%' AND p_id = '7'"));
	}
}
