package de.evmevik.explicite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evmevik.survey.ScriptEvaluator;

/**
 * Evaluates a condition or expression that ExpressionEvaluator has translated to SQLite, in an
 * in-memory database of its own.
 */
public class Evaluator extends ScriptEvaluator {
	private SQLiteDatabase engine;

	@Override
	public void init() {
		if (engine == null) engine = SQLiteDatabase.create(null);
		initialized = true;
	}

	@Override
	protected String evalRaw(String sql) {
		try (Cursor c = engine.rawQuery("SELECT " + sql, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
