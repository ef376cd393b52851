package de.evmevik.survey;

import de.evmevik.explicite.AppSurveyController;
import de.evmevik.survey.Question.AnswerType;
import de.evmevik.survey.QuestionDefinition.QuestionType;
import de.evmevik.survey.QuestionDefinition.Randomization;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class is responseble for validating all inputs and choices
 * made by participants in a question page.
 * 
 * It operates on a passed set of submitted answers and updates the current
 * survey state of the session (accessed via {@link SurveyManager}).
 * 
 * Additional modifications:
 *  - change decimal delimiter from comma to point in numeric entry fields
 *  - translate error messages
 * 
 * The actual steps are executed in validateQuestion, affected by
 * choice restrictions (exclusion), input restrictions (mandatory, min length,
 * max length, quantity, sum) and conditions.
 */
public class QuestionPageValidator {

	// the current survey
	private final AppSurveyController survey;

	// the state of the current question
	private boolean invalid;
	/**
	 * answered and invalid describe the question being validated, while answerFound describes only
	 * the current answer.
	 */
	private boolean answered;
	private boolean answerFound;
	/**
	 * This starts true and is never set back, so after one failing question every later isValid
	 * call on this instance returns false.
	 */
	private boolean valid = true;

	// the submitted answers of this page
	private final Properties answers;
	
	// a translated error message
	public String errorMessage;

	/**
	 * Create a new validation context from the set of submitted answers.
	 */
	public QuestionPageValidator(Properties answers) {
		this.answers = answers;
		this.survey = SurveyManager.getInstance().getController();
		this.errorMessage = "";
	}

	/**
	 * Validates all displayed questions.
	 * 
	 * @return whether all questions have been answered without violating validation rules.
	 */
	boolean isValid() {
		// Validation runs again on every call and rewrites the steps.
		validateQuestions();
		return valid;
	}

	/**
	 * Iterate over the displayed questions and call validateQuestion(i) on each of them.
	 * 
	 * Once a question fails, the steps of all following questions are reset
	 * and not validated any further.
	 */
	private void validateQuestions() {
		for (int index = 0; index < survey.displayedQuestionIds.size(); index++) {
			int questionIndex = survey.displayedQuestionIds.get(index);
			if (!valid)
				this.survey.state.questions.get(questionIndex).reset();
			// The && short-circuits, so validateQuestion is not called after the first failure.
			// The failing question keeps its step, and only the later ones are reset above.
			valid = valid && validateQuestion(questionIndex);
		}
	}

	/**
	 * Validates a single question and copies the flow properties of the question
	 * and of its given answers into the question's step.
	 * 
	 * @param questionIndex
	 * @return whether the question has been answered validly
	 */
	private boolean validateQuestion(int questionIndex) {
		
		QuestionDefinition question = survey.questionnaire.questions.get(questionIndex);
		FlowStep step = survey.state.questions.get(questionIndex);
		
		// reset all session counts
		step.reset();
		
		// copy the basic questions properties to step
		step.mergeJump(question.jump);
		step.setScreenout(question.screenout);
		// An empty condition means none. Otherwise it is checked later in checkConditions, with no
		// answer index.
		if (!"".equals(question.condition))
			step.conditions.add(new KeyedIndex(question.condition));
		if (question.sets != null && question.sets.size() > 0)
			step.assignments.addAll(question.sets);

		// Both flags are shared by every sub-check below and must start cleared for each question.
		answered = false;
		invalid = false;

		// This question type doesn't contain any answers
		if (question.type == QuestionType.interviewer)
			answered = true;
		
		// Copy values of multiple inputs into the flow step
		if (question.type == QuestionType.inputmultiple) {
			readMultiInputAnswers(question, step);
		}
		
		// consider this question answered if the single entry field is not empty 
		if (question.type == QuestionType.inputsingle)
			checkSingleInput(question);
		
		// Check the rating matrices of the question; consider this question answered if valid
		if (question.type == QuestionType.ratingmultiple)
			checkRatingMultiple(question, step);
		
		// Count and sum all inputs of a table question
		 if (question.type == QuestionType.table)
			checkTable(question, step);

		for (int answerId : question.answers.keySet()) {

			// these question types have been handled above
			if (
					question.type == QuestionType.inputsingle 
					|| question.type == QuestionType.inputmultiple
					|| question.type == QuestionType.ratingmultiple
					|| question.type == QuestionType.table 
					)
				break;

			// find out whether this answer has been given
			answerFound = false;

			Question answer = question.answers.get(answerId);

			// skip answers that are not part of the step
			if (!step.shownAnswers.contains(answerId))
				continue;

			switch (answer.answerType) {
			case single:
			case single_dropdown:
				checkSingleChoice(question, step, answer);
				break;
			case multiple:
				checkMultipleChoice(question, step, answer);
				break;
			case ranking:
			case input:
				checkTextAnswer(question, step, answer);
				break;
			case rating:
				checkRatingAnswer(question, step, answer);
				break;
			case interviewer:
				break;
			default:
				SurveyUtils.log("unhandled Answer-Type: " + answer.answerType.toString());
			}
			
			// a given answer counts towards the quantity and passes its
			// flow properties to the step
			if (answerFound) {

				step.quantity++;

				step.mergeJump(answer.jump);
				step.setScreenout(answer.screenout);
				
				// A given exclusive answer becomes the step's exclusiveAnswer. checkExclusive then fails
				// the question if any other answer was given too.
				if (answer.exclusive)
					step.exclusiveAnswer = answerId;
				
				if (!"".equals(answer.condition))
					step.conditions.add(new KeyedIndex(answer.condition, answerId));

				if (answer.choices != null && answer.choices.size() > 0) {
					step.assignments.addAll(answer.choices);
				}
			}
		}
		
		// checks on question level
		checkExclusive(question, step);
		checkQuantity(question, step);
		checkSum(question, step);

		checkConditions(question, step);

		if (answered && !invalid) {
			step.markEnd();
			return true;
		}

		// set the error message if not given in a validation sub routine call aloready
		if (step.errorMessage.equals(""))
			step.errorMessage = question.errorFor(survey.language);
		return false;
	}
	
	/**
	 * Read multiple input elements using a composed parameter of
	 * question-id and input-id.
	 * 
	 * The (old) FlowStep values array will be cleared. After that, all non-empty
	 * entries will be added and mapped to consecutive answer names in the order
	 * of their input index. An empty String value counts as a non-filled field.
	 * 
	 * @param question -  data structure holding all information about this question
	 * @param step  - data structure for the entry
	 */
	private void readMultiInputAnswers(QuestionDefinition question, FlowStep step) {
		// This method never sets answered, so the question only passes if checkQuantity's
		// condition holds.
		int answerLength = question.answerFields.size();
		String format = "Q" + question.questionId + "_im";
		step.values.clear();
		ArrayList<Integer> order = new ArrayList<Integer>();
		
		// process all answer fields of this question
		check:
		for (String key : (Set<String>) (Set) answers.keySet()) {
			// The underscore after the id keeps "Q7_im" from matching fields of question 71.
			if (!key.startsWith(format))
				continue check;
			String candidate = (String) answers.get(key);

			// skip empty fields
			if (candidate == null || candidate.trim().equals(""))
				continue check;

			// get the index number of the field
			String numberIndex = key.substring(format.length());
			// The rest of the key must be an integer, otherwise Integer.valueOf throws
			// NumberFormatException.
			order.add(Integer.valueOf(numberIndex));
			
			// copy the value
			step.values.add(candidate);
			step.quantity++;
		}
		
		// map the sorted input indices to consecutive answer names
		Collections.sort(order);
		for (int i = 0; i < order.size() && i < answerLength; i++) {
			String mappedName = "Q" + question.questionId + "A" + (i + 1);
			String answerName = format + order.get(i);
			survey.state.fieldValues.put(mappedName, (String) answers.get(answerName)); 
		}
	}

	/**
	 * Read a single value from the survey state.
	 * An empty field triggers question flag "invalid"; otherwise, the question
	 * will be stored as "answered".
	 * 
	 * @param question - data structure holding all information about this question
	 */
	private void checkSingleInput(QuestionDefinition question) {
		String parameterName = "Q" + question.questionId;
		String parameterEntry = survey.state.fieldValues.get(parameterName);
		
		// the question is invalid if the parameter is not set
		if (parameterEntry == null) {
			invalid = true;
			return;
		}
		
		// the question is invalid if the field is empty
		if ("".equals(parameterEntry)) {
			invalid = true;
			return;
		}
		
		answered = true;
	}

	/**
	 * Read an entire matrix choice format:
	 *  [columns] = answerId,
	 *  [rows] = ratingId
	 * 
	 * Missing values invalidate the question unless a quantity condition is set.
	 * 
	 * @param question- data structure holding all information about this question
	 * @param step  - data structure for the entry
	 */
	private void checkRatingMultiple(QuestionDefinition question, FlowStep step) {
		invalid = false;
		for (int answerId : question.answers.keySet()) {

			// skip answers that are not part of the step or are no ratings
			if (!step.shownAnswers.contains(answerId) || question.answers.get(answerId).answerType != AnswerType.rating)
				continue;

			boolean fetchError = false;

			for (int ratingId : question.ratings.keySet()) {
				if (step.columnMasks.get(ratingId) == 0)
					continue;
				// the selected options of a row are stored as a bit mask
				double total = 0.0;
				String keyPrefix = "Q" + question.questionId + "A" + answerId + "_" + ratingId;
				for (int indexAnswer : question.ratings.get(ratingId).getIndices()) {
					String key = keyPrefix + "_" + indexAnswer;
					// Selections are read from the submitted answers. The per-option keys are
					// removed from the survey state and replaced by one mask entry under
					// keyPrefix.
					if (!answers.containsKey(key))
						continue;
					// Option value v sets bit 2^(v-1), so options 1 and 3 give 1 + 4 = 5. Values
					// must stay within 1..31 for the mask to fit an int.
					int pv = (indexAnswer - 1);
					total += Math.pow(2f, pv);
					survey.state.fieldValues.remove(key);
				}
				int totalBits = (int) total;
				survey.state.fieldValues.put(keyPrefix, String.valueOf(totalBits));

				// The sum grows by the bit mask, not by the option values.
				step.sum += total;
				if (total == 0) {
					step.errorAnswers.add(answerId);
					fetchError = true;
				} else
					// a flagged option must not be combined with other options
					for (int value : question.ratings.get(ratingId).getIndices()) {
						int sv = (int) Math.pow(2f, (value - 1));

						// A flagged option must stand alone in its row. With flagged option 4 (bit
						// 8), a total of 9 (options 1 and 4) fails, while a total of 8 passes.
						if (question.ratings.get(ratingId).isExclusive(value) && total != sv && (sv & totalBits) > 0) {
							step.errorAnswers.add(answerId);
							fetchError = true;
						}
					}
			}
			if (fetchError) {
				// missing values are allowed if a quantity condition is set
				if (!(question.quantity == null) && !question.quantity.equals(""))
					continue;
				invalid = true;
			} else
				step.quantity++;
		}
		if (invalid)
			return;
		answered = true;
	}

	/**
	 * Counts and sums the filled fields of a table question
	 * and validates its text inputs.
	 * 
	 * @param question -  data structure holding all information about this question
	 * @param step  - data structure for the entry
	 */
	private void checkTable(QuestionDefinition question, FlowStep step) {
		
		// A table counts as answered up front, and only its text inputs can invalidate it.
		answered = true;
		for (String setId : question.answerFields.keySet()) {
			String fetch = survey.state.fieldValues.get(setId);
			if (fetch != null && !fetch.equals("")) {
				step.quantity++;
				step.sum += SurveyUtils.parseDoubleOrZero(fetch);
			}
		}
		
		if (question.answerLookup == null)
			return;
		
		for (int inputIndex: question.answerLookup.keySet()) {
			checkTextAnswer(question, step, question.answerLookup.get(inputIndex));
		}
	}

	/**
	 *  Single-Choice question: the answer is given if the selected value
	 *  equals the answer's number; the value is added to the sum.
	 *  
	 *  @param question -  data structure holding all information about this question
	 *  @param step - data structure for the entry
	 *  @param answer - the answer to check
	 */
	private void checkSingleChoice(QuestionDefinition question, FlowStep step, Question answer) {
		String paramName = "Q" + question.questionId;

		String value = survey.state.fieldValues.get(paramName);
		if (value == null || value.equals("")) {
			return;
		}
		if (SurveyUtils.parseIntOrNull(value) != answer.number)
			return;

		answerFound = true;
		// The sum grows by the selected number itself, so choice 4 adds 4.
		step.sum += SurveyUtils.parseDoubleOrZero(value);
		answered = true;
	}

	/**
	 * Multiple-Choice answer:
	 *   Q<id>A<index>	=> "1" if ticked
	 * 
	 * @param question
	 * @param step
	 * @param answer
	 */
	private void checkMultipleChoice(QuestionDefinition question, FlowStep step, Question answer) {
		String key = "Q" + question.questionId + "A" + answer.number;
		String value = survey.state.fieldValues.get(key);
		if (!(value == null) && "1".equals(value)) {
			answerFound = true;
			step.sum += SurveyUtils.parseDoubleOrZero(value);
			answered = true;
		} else {
			// store unticked answers as 0
			survey.state.fieldValues.put(key, "0");
		}
	}

	/**
	 * Get the posted value for this text answer from the survey state.
	 * 
	 * The field will be flagged as invalid if it is
	 *  (a) empty and mandatory
	 *  (b) not a valid email or date
	 *  (c) shorter than the minimum length
	 *  (d) longer than the maximum length
	 *  (e) not numeric or violating the numeric expression (numeric fields)
	 *  (f) not an integer (integer only fields)
	 *  
	 * Numeric values get the . symbol as decimal character.
	 *   
	 * @param question -  data structure holding all information about this question
	 * @param step - data structure for the entry
	 * @param answer -  the text answer to check
	 */
	public void checkTextAnswer(QuestionDefinition question, FlowStep step, Question answer) {
		
		// singleton instance - translations
		Translations t = Translations.getInstance();

		String key = "Q" + question.questionId + "A" + answer.number;
		String value = survey.state.fieldValues.get(key);
		
		// separate blank field = mandatory from blank field = no answer given
		if ((value == null || value.equals("")) ) {
			
			// checked marks a mandatory field. An empty optional field returns without setting
			// answered or answerFound.
			if (!answer.mandatory)
				return;
			
			step.errorAnswers.add(answer.number);
			invalid = true;
			step.errorMessage = answer.getErrorTextForKey(this.survey.language);
			if (step.errorMessage.equals("")) {
				errorMessage = t.translate("errorInputMandatory");
				step.errorMessage = errorMessage;
			}
			return;
		}
		
		// This is set before the format checks, so a filled but malformed answer still counts
		// towards the question's quantity.
		answerFound = true;
		
		// email check
		if ((answer.dateType != null) && "email".equals(answer.dateType)) {
			EmailValidator ev = new EmailValidator(value);
			if (!ev.isValid()) {
				invalid = true;
				step.errorAnswers.add(answer.number);
				step.errorMessage = answer.getErrorTextForKey(this.survey.language);
				if (step.errorMessage.equals("")) {
					errorMessage = t.format("errorEmail", new Object[]{SurveyUtils.escapeHtml(value)});
					step.errorMessage = errorMessage;
				}
				return;
			}
		}

		// date check
		if ((answer.dateType != null) && ("date".equals(answer.dateType) || "datetime".equals(answer.dateType) || "time".equals(answer.dateType))) {
			if (!DateUtil.isValidDate(answer.dateType, value)) {
				invalid = true;
				step.errorAnswers.add(answer.number);
				step.errorMessage = answer.getErrorTextForKey(this.survey.language);
				if (step.errorMessage.equals("")) {
					errorMessage = t.format("errorDateTime", new Object[]{SurveyUtils.escapeHtml(value)});
					step.errorMessage = errorMessage;
				}
				return;
			}
		}

		// min length check
		String errorKey = null;
		int conditionValue = 0;
		// A minimum or maximum length of zero or less turns its check off. invalid is shared by the
		// whole question, so an earlier failing answer also skips these checks for this one.
		if (!invalid && answer.minLength != null) {
			if (answer.minLength > 0 && value.length() < answer.minLength) {
				invalid = true;
				step.errorAnswers.add(answer.number);

				errorKey = "errorMinLength";
				conditionValue = answer.minLength;
			}
		}

		// max length check
		if (!invalid && answer.maxLength != null) {
			if (answer.maxLength > 0 && value.length() > answer.maxLength) {
				invalid = true;
				step.errorAnswers.add(answer.number);

				errorKey = "errorMaxLength";
				conditionValue = answer.maxLength;
			}
		}

		String result = value;
		String numericErrorKey = null;

		// numerical check
		if (!invalid && answer.numeric) {
			
			int posDot = value.indexOf(".");
			int posCom = value.indexOf(",");
	
			// if . before , then erase all dots and replace commas by dots
			// if , before . then erase all commas
			if (posDot >= 0 && posCom >= 0 && posDot < posCom) {
				// Examples: "1.234,5" becomes "1234.5", "1,234.5" becomes "1234.5" and "3,5"
				// becomes "3.5". A value with dots only is left as it is.
				result = result.replace(".", "").replace(",", ".");
			}
			if (posDot >= 0 && posCom >= 0 && posDot > posCom) {
				result = result.replace(",", "");
			}
	
			// if only commas given, replace them by dots
			if (posDot == -1 && posCom >= 0) {
				result = result.replace(",", ".");
			}
	
			// The normalised value replaces the stored one, so later conditions read the dotted
			// form.
			if (!value.equals(result)) {
				survey.state.fieldValues.put(key, result);
			}
			
			// The pattern lets through strings such as "1.2.3" or "5-", which Double.valueOf then
			// rejects.
			if (!result.equals("") && Pattern.matches("[0-9.-]+", result)) {

				// convert the numerical String to a double
				try {
					Double.valueOf(result);
					numericErrorKey = null;
				} catch (NumberFormatException ex) {
					invalid = true;
					step.errorAnswers.add(answer.number);
					numericErrorKey = "errorNumeric";
				}
	
				// perform the numerical condition check
				if (answer.numericExpression != null && !survey.testCondition(answer.numericExpression, question.questionId, CommandType.numeric, key)) {
					invalid = true;
					step.errorAnswers.add(answer.number);
					step.errorMessage = answer.getErrorTextForKey(this.survey.language);
					if (step.errorMessage.equals("")) {
						errorMessage = t.format("errorNumericExpression", new Object[]{SurveyUtils.escapeHtml(result), SurveyUtils.escapeHtml(answer.numericExpression.replace(key, "").trim())});
						step.errorMessage = errorMessage;
					}
				}
			} else {
				numericErrorKey = "errorNumeric";
				invalid = true;
				step.errorAnswers.add(answer.number);
			}
		}

		// integer check
		if (!invalid && answer.integer) {
			try {
				Integer.valueOf(result);
			} catch (NumberFormatException ex) {
				invalid = true;
				step.errorAnswers.add(answer.number);
				numericErrorKey = "errorInteger";
			}
		}

		if (numericErrorKey != null) {
			step.errorMessage = answer.getErrorTextForKey(this.survey.language);
			if (step.errorMessage.equals("")) {
				errorMessage = t.format(numericErrorKey, new Object[]{SurveyUtils.escapeHtml(result)});
				step.errorMessage = errorMessage;
			}
		}

		if (errorKey != null) {
			step.errorMessage = answer.getErrorTextForKey(this.survey.language);
			if (step.errorMessage.equals("")) {
				errorMessage = t.translatePlural(errorKey, conditionValue);
				step.errorMessage = errorMessage;
			}
		}

		// The value is added even when it was flagged invalid above.
		step.sum += SurveyUtils.parseDoubleOrZero(result);

		answered = true;
	}

	/**
	 * Validates the ratings of an answer and adds them to the step's sum.
	 * @param question -  data structure holding all information about this question
	 * @param step
	 * @param answer
	 */
	private void checkRatingAnswer(QuestionDefinition question, FlowStep step, Question answer) {

		boolean fetchError = false;
		for (int ratingId: question.ratings.keySet()) {

			// skip this rating, if the qualification element wasn't selected
			if (step.columnMasks.get(ratingId) == 0)
				continue;

			String parameter = "Q" + question.questionId + "A" + answer.number + "_" + ratingId;

			String result = this.survey.state.fieldValues.get(parameter);
			int maximum = question.ratings.get(ratingId).getCount();
			
			// check for null or blank items
			if (result == null || result.equals("")) {
				// Blank rows are stored as "0" unless the rating maximum is 1.
				if (maximum != 1)
					this.survey.state.fieldValues.put(parameter, "0");
				fetchError = true;
				continue;
			}
			
			// check for value range 1..maximum
			if (maximum != 1) {
				int qualifiedValue = Integer.valueOf(result);
				if (qualifiedValue < 1 || qualifiedValue > maximum) {
					fetchError = true;
					continue;
				}
			}
			
			// each value may only be used once per rating
			if (question.switchAxes == Randomization.unique) {
				String duplicate = ratingId + "_" + result;
				// step.ratingValues collects "ratingId_value" across all answers of this question, so two
				// answers both rated 3 in row 2 clash on "2_3". The early return skips the
				// remaining rows and overrides answered as set by earlier answers.
				if (step.ratingValues.contains(duplicate)) {
					answered = false;
					invalid = true;
					Translations t = Translations.getInstance();
					// This switches the shared Translations instance to the survey language before
					// translating.
					t.setLanguage(this.survey.language);
					step.errorMessage = t.translate("errorRatingSwitchAxesEqualValues");
					return;
				}
				step.ratingValues.add(duplicate);
			}
			
			// adapt sum if the input has been validated
			step.sum += SurveyUtils.parseDoubleOrZero(result);

		}
		
		if (fetchError) {
			step.errorAnswers.add(answer.number);

			// if quantifiers are set for this question, missing ratings are allowed
			if (question.quantity == null || question.quantity.equals(""))
				invalid = true;
		}
		else {
			answerFound = true;
			answered = true;
		}
	}

	/**
	 *  An exclusive answer must not be combined with other answers.
	 * @param question
	 * @param step
	 */
	private void checkExclusive(QuestionDefinition question, FlowStep step) {

		if (!answered || invalid)
			return;

		// Example: the exclusive answer plus one more gives quantity 2 and fails, while the
		// exclusive answer alone passes.
		if (!(step.exclusiveAnswer == null) && step.quantity > 1) {

			step.errorMessage = question.errorFor(this.survey.language);
			if (step.errorMessage.equals("")) {

				Translations t = Translations.getInstance();
				String strippedText = SurveyUtils.stripTags(survey.processText(question.answers.get(step.exclusiveAnswer).getTextForKey(this.survey.language), question.questionId));
				step.errorMessage = t.format("errorExclusive", new Object[]{survey.processVariables(strippedText)});
			}

			// question only invalid if more than one item was selected
			invalid = true;
		}
	}

	/**
	 * Checks the question's quantity condition against the number of answers given.
	 * 
	 * For ranking questions requiring all answers, the number of ranking answers
	 * whose condition holds must equal the number of answers given.
	 * 
	 * @param question
	 * @param step
	 */
	private void checkQuantity(QuestionDefinition question, FlowStep step) {
		
		// skip this test if an invalid entry issued an overall failure
		if (invalid)
			return;

		if (question.quantity == null)
			return;

		// Example: "$QUANTITY$ >= 2" with three answers given is tested as "3 >= 2".
		String result = question.quantity.replace("$QUANTITY$", step.quantity.toString());
		
		Translations t = Translations.getInstance();

		// This rule only applies when the quantity condition reads exactly "$QUANTITY$ == <ranking
		// count>", e.g. "$QUANTITY$ == 3". Every given answer must then also have its ranking
		// condition hold.
		if ((question.type == QuestionType.ranking) && (result.equals(step.quantity.toString() + " == " + question.getRankingCount()))) {
			int count = 0;
			for (int key : question.answers.keySet()) {
				if (question.answers.get(key).answerType == AnswerType.ranking)
					if (this.survey.testCondition(question.answers.get(key).showIf, question.questionId, CommandType.whatever, null))
						count++;
			}
			if (count == step.quantity) {
				answered = true;
				return;
			}
			invalid = true;
			step.errorMessage = question.errorFor(this.survey.language);
			if (step.errorMessage.equals("")) {
				step.errorMessage = String.format("%s %s", t.translatePlural("answersGiven", step.quantity), t.format("errorQuantity", new Object[]{"== " + count}));
			}
			return;
		}

		// A passing quantity condition marks the question answered even if no sub-check did.
		if (survey.testCondition(result, question.questionId, CommandType.whatever, null)) {
			answered = true;
		} else {
			invalid = true;
			step.errorMessage = question.errorFor(this.survey.language);
			if (step.errorMessage.equals("")) {
				step.errorMessage = String.format("%s %s", t.translatePlural("answersGiven", step.quantity), t.format("errorQuantity", new Object[]{SurveyUtils.escapeHtml(question.quantity.replace("$QUANTITY$", "").trim())}));
			}
		}
	}

	/**
	 * Check the step's sum against the condition given in question.sum.
	 * 
	 * If the question is invalid already, this check is skipped.
	 * 
	 * @param question
	 * @param step
	 */
	private void checkSum(QuestionDefinition question, FlowStep step) {
		
		// skip the conditional test if a previous step failed already
		if (invalid)
			return;

		if (question.sum == null)
			return;

		// step.sum is a Double, so a sum of 12 is substituted as "12.0". The message below strips
		// the trailing ".0" to show "12".
		String result = question.sum.replace("$SUM$", step.sum.toString());
		
		if (!survey.testCondition(result, question.questionId, CommandType.whatever, null)) {
			invalid = true;
			step.errorMessage = question.errorFor(this.survey.language);
			if (step.errorMessage.equals("")) {

				String sum = step.sum.toString();
				if (sum.endsWith(".0"))
					sum = sum.substring(0, sum.length() - 2);
				
				Translations t = Translations.getInstance();
				step.errorMessage = t.format("errorSum", new Object[]{sum, SurveyUtils.escapeHtml(question.sum.replace("$SUM$", "").trim())});
			}
		}
	}

	/**
	 * All conditions collected in the step will be checked; the first
	 * failing condition invalidates the question and sets the error message.
	 * 
	 * @param question - surrounding question object
	 * @param step
	 *            - the current step object
	 */
	private void checkConditions(QuestionDefinition question, FlowStep step) {

		if (!answered || invalid)
			return;

		for (int i = 0; i < step.conditions.size(); i++) {
			
			KeyedIndex conditionRef = step.conditions.get(i);
			// This local valid hides the field of the same name, and the field is left untouched.
			boolean valid = this.survey.testCondition(conditionRef.getKey(), question.questionId, CommandType.iff, "Q" + question.questionId);
			
			if (!valid) {
				invalid = true;
				
				// point at the answer the condition belongs to
				if (conditionRef.getIndex() != null)
					step.errorMessage = question.answers.get(conditionRef.getIndex()).getErrorTextForKey(this.survey.language);
				
				// fall back to the question's error message
				if (conditionRef.getIndex() == null || "".equals(step.errorMessage))
					step.errorMessage = question.errorFor(this.survey.language);
				
				// fallback error message
				if ("".equals(step.errorMessage)) {
					String condition = step.conditions.get(i).getKey();
					String parsedCondition = survey.processText(condition, question.questionId);
					step.errorMessage = Translations.getInstance().format("errorCondition", new Object[]{parsedCondition});
				}
				return;
			}
		}
	}
}
