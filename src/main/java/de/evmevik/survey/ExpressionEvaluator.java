/*
 * Turns a survey condition expression into SQL text. setExpression fills fixed placeholders, runs
 * the controller's template processing and masks string literals, so later splits on spaces and
 * commas never cut into them; it must run before convert, which reads parser and expression.
 * convert maps operators and quoted numbers token by token, optionally inlines answer values,
 * rejoins the tokens, rewrites IF, BITCHECK, timedifference, in_datalist, CONCAT and RAND calls on
 * the masked text, and finally restores the literals.
 */
package de.evmevik.survey;

import de.evmevik.explicite.AppSurveyController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wandelt Bedingungsausdrücke in SQL-Ausdrücke um.
 */
class ExpressionEvaluator {
	/**
	 * Set by convert when any literal is "", "0", '' or '0'; it then keeps "0" quoted in
	 * convertToken and replaceAnswerValues, so comparisons against empty-or-zero stay textual.
	 */
	boolean hasEmptyOrZero;
	private final AppSurveyController config;
	private StringLiteralMasker parser;
	private String expression;
	/**
	 * While false, replaceAnswerValues does nothing and answer fields stay as names in the SQL.
	 */
	private boolean optimize = false;
	private ArrayList<String> tokens;

	ExpressionEvaluator() {
		config = SurveyManager.getInstance().getController();
	}

	ExpressionEvaluator(final CharSequence expression) {
		this();
		setExpression(expression);
	}

	void setExpression(final CharSequence expression) {
		final SafeStringBuilder sbExpressions = SafeStringBuilder.wrap(expression);
		// Placeholders are replaced before masking, so the quotes added here turn the inserted
		// values into literals that are masked too.
		sbExpressions.replaceBounded("%SURVEY_TYPE%", "\"mobil\"");
		sbExpressions.replaceBounded("%DEVICE%", "\""+SurveyManager.getInstance().info.getVersion()+"\"");
		sbExpressions.replaceBounded("%LANGUAGE%", "\""+config.language+"\"");
		String maskedExpressions = config.processTemplateText(sbExpressions);
		parser = new StringLiteralMasker(maskedExpressions, false);
		this.expression = parser.getMasked().toString();
	}

	CharSequence toSql() {
		return convert(false);
	}

	CharSequence convert(final boolean generateSQLLog) {
		// Reset on each call so a previous expression cannot leave the flag set.
		hasEmptyOrZero = false;
		if (parser.literals.contains("\"\"")) {
			hasEmptyOrZero = true;
		}
		if (parser.literals.contains("\"0\"")) {
			hasEmptyOrZero = true;
		}
		if (parser.literals.contains("''")) {
			hasEmptyOrZero = true;
		}
		if (parser.literals.contains("'0'")) {
			hasEmptyOrZero = true;
		}

		// Tokens must be separated by single spaces; runs of spaces give empty tokens, which the
		// join below skips.
		tokens = new ArrayList<>(Arrays.asList(expression.split(" ")));
		for (int i = 0; i < tokens.size(); i++) {
			tokens.set(i, convertToken(tokens.get(i)));
		}
		replaceAnswerValues();
		final SafeStringBuilder sb = new SafeStringBuilder();
		boolean firstTokenProcessed = false;
		for (final String token : tokens) {
			if ("".equals(token.trim())) {
				continue;
			}
			if (firstTokenProcessed) {
				sb.append(" ");
			}
			if (generateSQLLog) {
				SurveyUtils.log(token);
			}
			sb.append(token);
			firstTokenProcessed = true;
		}
		// Literals get the same number conversion, so a masked "5" comes back unquoted as 5 when
		// unmask runs at the end.
		for (int i = 0; i < parser.literals.size(); i++) {
			parser.literals.set(i, convertToken(parser.literals.get(i)));
		}
		// rewriteIf returns either its input, which is this SafeStringBuilder, or a new
		// SafeStringBuilder, so the cast holds.
		SafeStringBuilder sbSql = (SafeStringBuilder) rewriteIf(sb);
		rewriteBitCheck(sbSql);
		rewriteTimeDifference(sbSql);
		rewriteInDatalist(sbSql);
		rewriteConcat(sbSql);
		// The rejoined tokens may hold spaces inside the call, so all three spellings get the same
		// replacement.
		sbSql.replaceBounded("RAND()", "ABS(RANDOM())/9223372036854775808");
		sbSql.replaceBounded("RAND ( )", "ABS(RANDOM())/9223372036854775808");
		sbSql.replaceBounded("RAND( )", "ABS(RANDOM())/9223372036854775808");
		// Joining puts a space after "!", so "! (" is the form the negation takes here.
		sbSql.replaceBounded("! (", "NOT(");
		return parser.unmask(sbSql);
	}

	private void rewriteConcat(final SafeStringBuilder sb) {
		if (!sb.containsIgnoreCase("concat")) {
			return;
		}
		// CONCAT(e1, e2, e3)
		// => ( e1 || e2 || e3 )
		if (!sb.matches("(?i:.*(CONCAT)\\s*\\(\\s*(.*)\\).*)")) {
			return;
		}
		// Matching runs on a snapshot string while sb is edited; each replacement finds its target
		// by the matched text.
		final Matcher matcher = Pattern.compile("(CONCAT)\\s*\\(\\s*(.*)\\)", Pattern.CASE_INSENSITIVE)
					.matcher(sb.toString());
		while (matcher.find()) {
			final String content = matcher.group(2);

			final StringLiteralMasker parser = new StringLiteralMasker(content);

			final String[] expressions = parser.getMasked().toString().split(",");
			// Example: content "Q1, Q2" splits into "Q1" and " Q2", giving "( Q1 ||  Q2 )"; this
			// call's own masking keeps commas inside strings from splitting.
			CharSequence newExpression = "( " + SurveyUtils.joinWith(" || ", (Object[]) expressions) + " )";
			newExpression = parser.unmask(newExpression);

			sb.replaceBounded(matcher.group(0), newExpression.toString());
		}
	}

	private void rewriteInDatalist(final SafeStringBuilder sb) {
		if (!sb.contains("in_datalist")) {
			return;
		}
		if (!sb.matches("(?i:.*(in_datalist)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\).*)")) {
			return;
		}
		final Matcher matcher = Pattern.compile("(in_datalist)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)", Pattern.CASE_INSENSITIVE)
					.matcher(sb.toString());
		while (matcher.find()) {
			String newExpression = "false";
			final String content = matcher.group(2);

			final StringLiteralMasker secondaryLiteralParser = new StringLiteralMasker(content);

			final String[] expressions = secondaryLiteralParser.getMasked().toString().split(",");
			// A call without exactly three arguments is left unchanged in the SQL.
			if (expressions.length != 3) {
				continue;
			}
			Datalist datalist = null;
			// Each argument is unmasked twice, first from this call's masker and then from the
			// outer one, because the content still carries the outer masks; unquote then strips
			// the surrounding quotes.
			String listName = secondaryLiteralParser.unmask(expressions[0], false).toString();
			listName = unquote(parser.unmask(listName, false).toString());
			String value = secondaryLiteralParser.unmask(expressions[1], false).toString();
			value = unquote(parser.unmask(value, false).toString());
			String questionName = secondaryLiteralParser.unmask(expressions[2], false).toString();
			questionName = unquote(parser.unmask(questionName, false).toString());
			// lookup Datalist
			for (final Integer id: config.dataLists.keySet()) {
				if (config.dataLists.get(id).name.equals(listName)) {
					datalist = config.dataLists.get(id);
				}
			}
			if (datalist == null) {
				continue;
			}
			if (datalist.containsItemValue(questionName, value)) {
				newExpression = "true";
			}

			sb.replaceBounded(matcher.group(0), newExpression);
		}
	}

	private void rewriteTimeDifference(final SafeStringBuilder sb) {
		if (!sb.contains("timedifference")) {
			return;
		}
		final Matcher matcher = Pattern.compile("(timedifference)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)", Pattern.CASE_INSENSITIVE)
					.matcher(sb.toString());
		while (matcher.find()) {
			String newExpression = "false";
			// Example: timedifference("day", "2023-03-01", "2023-03-04") becomes 3; any argument
			// count but three becomes false.
			final String[] expressions = parser.unmask(matcher.group(2), false).toString().split(",");
			if (expressions.length == 3) {
				newExpression = DateUtils.diffAsString(
							unquote(expressions[0]),
							unquote(expressions[1]),
							unquote(expressions[2]));
			}

			sb.replaceBounded(matcher.group(0), newExpression);
		}
	}

	private String unquote(final String value) {
		final String trimmed = value.trim();
		// Only the first character is checked; when it is a quote, the first and last characters
		// are both removed.
		if (trimmed.startsWith("'") || trimmed.startsWith("\"")) {
			return trimmed.substring(1, trimmed.length() - 1);
		}
		return trimmed;
	}

	private void rewriteBitCheck(final SafeStringBuilder sb) {
		// BITCHECK(bit, value)
		// => 1, wenn das Bit gesetzt ist, sonst 0
		if (!sb.matches("(?i:.*(bitcheck)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\).*)")) {
			return;
		}
		final Matcher matcher = Pattern.compile("(bitcheck)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)", Pattern.CASE_INSENSITIVE)
					.matcher(sb.toString());
		while (matcher.find()) {
			String replacement = "0";
			try {
				final String[] expressions = matcher.group(2).split(",");
				// The first argument is a bit position and the second the value: BITCHECK(3, 10)
				// tests 8 and gives 1, BITCHECK(2, 10) tests 4 and gives 0; unparsable arguments
				// give 0.
				final int bit = (int) Math.pow(2, Double.valueOf(expressions[0].trim()));
				final int value = Integer.valueOf(expressions[1].trim());
				if ((value & bit) > 0) {
					replacement = "1";
				}
			} catch (final Exception e) {
				System.err.println("bitcheck-Error");
				System.err.println(matcher.group(0));
				e.printStackTrace();
			}
			sb.replaceBounded(matcher.group(0), replacement);
		}
	}

	private void replaceAnswerValues() {
		if (!optimize) {
			return;
		}
		for (int i = 0; i < tokens.size(); i++) {
			String replacement = null;
			// A token naming an answer field takes its stored value; a Q token with a
			// sub-sub-answer number tests that bit of its prefix's value when hasRatingMultiple is
			// set.
			if (config.questionnaire.answerFields.containsKey(tokens.get(i))) {
				// A known answer field without a value gives null, and the token stays as written.
				replacement = config.state.fieldValues.get(tokens.get(i));
			} else if (tokens.get(i).startsWith("Q")) {
				if (config.hasRatingMultiple) {
					final QuestionId questionId = new QuestionId(tokens.get(i));
					if (questionId.subSubAnswerNo != null) {
						Integer value = SurveyUtils.parseIntOrZero(config.state.fieldValues.get(questionId.prefix));
						// Sub-sub-answer numbers count from 1, so number 3 tests bit value 4.
						int bit = (int) Math.pow(2, questionId.subSubAnswerNo - 1);
						if ((value & bit) > 0) {
							replacement = "1";
						} else {
							replacement = "0";
						}
					}
				}
			}
			if (replacement == null) {
				// das Token ist keine QuestionID
				continue;
			}
			boolean quoted = true;
			if (hasEmptyOrZero && replacement.equals("0")) {
				// "0" bleibt quoted, wenn der Ausdruck "" oder "0" enthält
			} else {
				Integer int_value = SurveyUtils.parseIntOrNull(replacement);
				// Text equal to its own int or Double form, such as "42" or "2.0", is inlined
				// unquoted as a number.
				if (int_value != null && replacement.equals(int_value.toString())) {
					quoted = false;
				} else {
					Double dbl_value = SurveyUtils.parseDoubleOrNull(replacement);
					if (dbl_value != null && replacement.equals(dbl_value.toString())) {
						quoted = false;
					} else {
						// Example: "06" parses to 6, one leading zero is counted, and "0"+"6"
						// equals the text, so it goes in unquoted.
						if (int_value != null && replacement.startsWith("0")) {
							// "06" wird als 6 gewertet, wenn nach Entfernen der führenden Nullen int_value.toString() bleibt
							int count = 0;
							String rest = replacement;
							while (rest.startsWith("0")) {
								count++;
								rest = rest.substring(1);
							}
							StringBuilder padded = new StringBuilder();
							for (int i2 = 0; i2 < count; i2++) {
								padded.append("0");
							}
							padded.append(int_value.toString());
							if (replacement.equals(padded.toString())) {
								quoted = false;
							}
						}
						// Example: "2.00" gives 2.0, whose text loses its final zero to "2.";
						// adding back the two counted zeros makes "2.00", so it goes in unquoted.
						if (quoted && dbl_value != null && replacement.contains(".") && replacement.endsWith("0")) {
							// "1.10" wird als 1.1 gewertet, wenn die Nullen am Ende die einzige Abweichung von toString sind
							int count = 0;
							String rest = replacement;
							while (rest.endsWith("0")) {
								count++;
								rest = SurveyUtils.removeLastChar(rest);
							}
							String dbl_String = dbl_value.toString();
							if (dbl_String.endsWith("0")) {
								dbl_String = SurveyUtils.removeLastChar(dbl_String);
							}
							StringBuilder padded = new StringBuilder(dbl_String);
							for (int i2 = 0; i2 < count; i2++) {
								padded.append("0");
							}
							if (replacement.equals(padded.toString())) {
								quoted = false;
							}
						}
					}
				}
			}
			if (quoted) {
				// Inner double quotes are doubled so the value stays one SQL string literal.
				tokens.set(i, "\"" + replacement.replace("\"", "\"\"") + "\"");
			} else {
				tokens.set(i, replacement);
			}
		}
	}

	private CharSequence rewriteIf(final CharSequence expression) {
		SafeStringBuilder sb = new SafeStringBuilder(expression);
		// IF(expr1, expr2, expr3)
		// => CASE WHEN expr1 THEN expr2 ELSE expr3 END
		if (!sb.matches("(?i:.*(IF)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\).*)")) {
			return expression;
		}

		final Matcher matcher = Pattern.compile("(IF)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)", Pattern.CASE_INSENSITIVE)
					.matcher(sb.toString());
		while (matcher.find()) {
			// Nested IF calls inside the arguments are rewritten first; the arguments are then
			// split on commas into condition, then-value and else-value.
			final CharSequence content = rewriteIf(matcher.group(2));
			final String[] expressions = content.toString().split(",");
			String newExpression = String
						.format(" CASE WHEN %s THEN %s ELSE %s END ", expressions[0].trim(), expressions[1].trim(),
									expressions[2].trim());
			sb.replaceBounded(matcher.group(0), newExpression);
		}
		return sb;
	}

	private String convertToken(final String token) {
		if (token.equals("&&")) {
			return "AND";
		}
		if (token.equals("||")) {
			return "OR";
		}
		// A quoted token whose inner text equals its int or Double form, such as "5" or "1.5",
		// loses its quotes; "05" keeps them.
		if (token.startsWith("\"")) {
			if (token.endsWith("\"")) {
				final String val = token.substring(1, token.length() - 1); // "" oder string
				if (hasEmptyOrZero && val.equals("0")) {
					return token;
				}
				Integer int_value = SurveyUtils.parseIntOrNull(val);
				if (int_value == null || !val.equals(int_value.toString())) {
					Double dbl_value = SurveyUtils.parseDoubleOrNull(val);
					if (dbl_value == null || !val.equals(dbl_value.toString())) {
						return token;
					} else {
						return val;
					}
				}
				else {
					return val;
				}
			}
		}
		return token;
	}

	/**
	 * Takes effect on the next convert, which is where replaceAnswerValues reads it.
	 */
	void setOptimize(final boolean optimize) {
		this.optimize = optimize;
	}
}
