/*
 * Keeps one writable SQLite connection for the app and puts it behind the cursor-as-Object
 * interface of SqlDatabase. Reads take a read lock in querySingle, and that lock stays held until
 * the caller passes the cursor back to closeCursor. Pending statements in protectedRows are
 * written in one transaction by setAutoCommit. The schema is set up by createOrUpgradeSchema right
 * after the file is opened.
 */
package de.evmevik.explicite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.evmevik.survey.SqlDatabase;
import de.evmevik.survey.SurveyUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AppDatabase extends SqlDatabase {
	
	final private SQLiteDatabase database;
	
	/**
	 * Opens or creates myDatabase.db in writable mode, then brings the schema up to date before
	 * getInstance hands the object out.
	 */
	private AppDatabase() {
		DatabaseHelper db = new DatabaseHelper(MyApplication.getInstance(), "myDatabase.db");
		this.database = db.getWritableDatabase();
		createOrUpgradeSchema();
	}
	
	private static AppDatabase instance;

	/**
	 * The first call opens the database, so it may do disk work. Later calls return the same
	 * object.
	 */
	public synchronized static AppDatabase getInstance() {
		if (instance == null) {
			synchronized (AppDatabase.class) {
				if (instance == null) {
					instance = new AppDatabase();
				}
			}
		}
		return instance;
	}
	
	public void release() {
	}

	@Override
	public void setAutoCommit(Boolean onError) {
		// enable transactions
		database.beginTransaction();

		String query;
		// Runs each queued statement inside one transaction. A failing statement is logged only
		// when onError is true, and the loop goes on with the next one either way.
		for (int i = 0; i < protectedRows.size(); i++) {
			query = protectedRows.get(i);

			if (changed) {
				SurveyUtils.log(query);
			}

			try {
				database.execSQL(query);
			} catch (SQLException e) {
				if (onError) {
					SurveyUtils.logError("MyDatabase.exec 1", e);
				}

			}
		}

		try {
			database.setTransactionSuccessful();
		} catch(IllegalStateException e) {
			if(onError) {
				SurveyUtils.logError("MyDatabase.exec 2", e);
			}
		}

		// Ending the transaction after a successful setTransactionSuccessful commits every
		// statement that ran. The queue is then cleared whether or not any statements failed.
		database.endTransaction();
		protectedRows.clear();
	}

	@Override
	public Object querySingle(String q) {
		lockRead(q);
		Cursor c2;
		try {
			c2 = database.rawQuery(q, null);
		} catch (RuntimeException e) {
			// The lock is released by closeCursor, so a query that gives no cursor releases it here.
			unlockRead();
			throw e;
		}
		// Returns the cursor already on its first row, so callers read row one before they call
		// hasNextRow.
		c2.moveToFirst();
		return c2;
	}

	@Override
	public void execRaw(String sql) {
		database.beginTransaction();
		try {
			database.execSQL(sql);
			database.setTransactionSuccessful();
		} catch(Exception e) {
			// Ending the transaction without marking it successful rolls back the statement. The
			// cause is then rethrown unchecked.
			database.endTransaction();
			throw new RuntimeException(e);
		}
		database.endTransaction();
	}
	
	@Override
	public void closeCursor(Object obj) {
		Cursor cur = (Cursor) obj;
		try {
			cur.close();
		} catch(Exception e) {
			// A failure while closing is swallowed so that the read lock below is still released.
			;
		}
		unlockRead();
	}

	@Override
	public String getField(Object obj, String key) {
		Cursor cur = (Cursor) obj;
		return cur.getString(cur.getColumnIndex(key)); 
	}
	
	public boolean hasNextRow(Object obj) {
		Cursor cur = (Cursor) obj;
		// Advances the cursor. Because querySingle already placed it on row one, the first call
		// here moves to row two.
		if (cur.moveToNext()) {
			return true; 
		} else {
			return false;
		}
	}

	public boolean isCursorEmpty(Object obj) {
		Cursor cur = (Cursor) obj;
		if (cur.getCount() == 0)
			return true;
		if (cur.isClosed()) {
			return true;
		}
		return false;
	}
	
	@Override
	public int queryFieldWithDefault(String table, String fieldName, String condition) {
		// count the non-null values of the field in the table, optionally filtered by the condition
		String query;
		Cursor cur;
		int ret = 0;
		if ((condition == null) || condition.equals("")) {
			// With table answers, field value and an empty condition, this builds SELECT
			// COUNT(value) AS cnt FROM answers.
			query = "SELECT COUNT(" + fieldName + ") AS cnt FROM " + table;
		} else {
			query = "SELECT COUNT(" + fieldName + ") AS cnt FROM " + table + " WHERE " + condition;
		}
		lockRead(query);
		try {
			cur = database.rawQuery(query, null);
			cur.moveToFirst();
			ret = cur.getInt(0);
			cur.close();
		} finally {
			// Releases the lock even when the query throws.
			unlockRead();
		}
		return ret;
	}

	public Long getLongColumn(Object cur, String field) {
		Cursor c = ((Cursor) cur);
		return c.getLong(c.getColumnIndex(field));
	}

	public ArrayList<String> getColumnNames(Object cur) { return new ArrayList<String>(Arrays.asList(((Cursor) cur).getColumnNames()));
	}

	@Override
	public int getIntField(Object cursor, String key) {
		Cursor sn = ((Cursor) cursor);
		return sn.getInt(sn.getColumnIndex(key));
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name) {
			// Version 1 with empty onCreate and onUpgrade: table setup is left to
			// createOrUpgradeSchema.
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	// ----------------------------------------------- helper -----------------------------------------------------------

	public void execSql(String query) {
		// Runs directly, with no transaction and no read lock.
		database.execSQL(query);
	}

	@Override
	public void clearCache() {
		execSql("VACUUM"); // rebuild db file; remove slack space.
	}
}
