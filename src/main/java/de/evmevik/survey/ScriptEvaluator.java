/*
 * Evaluates a survey expression in stages. ExpressionEvaluator turns the script into SQL-like
 * text, the controller processes embedded scripts in it, and literal true or false results are
 * answered at once. Other text is normalised, and the subclass is asked to init and then compute
 * the value in evalRaw. result.note always holds the text of the latest stage. The method is
 * synchronized because sourceText and lastError are shared per instance.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppSurveyController;

/**
 * Supports evaluation of simple expressions; the final evaluation is done by
 * evalRaw().
 */

public abstract class ScriptEvaluator {
	private CharSequence sourceText;
	private int evalDepth;

	private String lastError = "";

	protected boolean initialized = false;
	protected Integer scopeId = null;

	private final AppSurveyController interpreter = SurveyManager.getInstance().getController();

	public abstract void init();

	protected ScriptEvaluator() {
	}

	/**
	 * Evaluates the given expression and returns the raw value
	 */
	public synchronized ScriptResult evaluate(CharSequence script) {
		ScriptResult result = new ScriptResult();
		lastError = "";
		ExpressionEvaluator e = new ExpressionEvaluator(script);
		e.setOptimize(true);

		SafeStringBuilder sql;
		try {
			// A parse failure returns text "0" with success false, before the controller or the
			// subclass is involved.
			sql = new SafeStringBuilder(e.toSql());
			result.note = sql.toString();
		} catch (Exception e2) {
			result.text = "0";
			result.success = false;
			result.error = "Fehler beim Parsen des Befehls "+ script;
			result.note = result.error;
			return result;
		}

		// The controller may rewrite sql in place, which is why note is taken again afterwards.
		interpreter.processScripts(sql, scopeId);

		result.note = sql.toString();

		if (sql.contentEquals("false")) {
			result.success = true;
			result.text = "0";
		} else if (sql.contentEquals("true")) {
			result.success = true;
			result.text = "1";
		} else {
			// Padding lets the space-bounded replacements match at the edges, so a bare true
			// becomes " true " and then " 1 ".
			sql.prepend(" ");
			sql.append(" ");

			// "Fix Empty Expressions to avoid errors"
			if (!e.hasEmptyOrZero) {
				// Empty string literals become 0 unless the parser reported an empty-or-zero
				// comparison.
				sql.replaceBounded(" \"\" "," 0 ");
			}

			sql.replaceBounded("\\\"", "\"\"");

			sourceText = sql;
			// Subclasses must set initialized in init; otherwise the result is "0" with success
			// false.
			init();

			if (!initialized) {
				result.success = false;
				result.text = "0";
				result.error = "eval is not initiated";
			} else {
				sql.replaceBounded(" false ", " 0 ");
				sql.replaceBounded(" true ", " 1 ");

				result.note = sql.toString();

				try {
					result.text = evalRaw(sql.toString());
					result.success = true;
				} catch (Exception ex) {
					// An evalRaw exception is kept in lastError and error, while the result still
					// reports success with text "1".
					lastError = ex.getMessage();
					result.success = true;
					result.text = "1";
					result.error = lastError +" "+ script;
					SurveyUtils.logDebug("GMyEval-Error: " + lastError);
				}
			}
		}

		return result;
	}

	protected abstract String evalRaw(String sql);

	public String getLastError() {
		return lastError;
	}

	public void reset() {
		evalDepth = 0;
	}
}
