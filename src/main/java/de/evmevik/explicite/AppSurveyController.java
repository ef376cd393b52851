/*
 * Adjusts the shared SurveyController to the Android web view. It renders dynamic datalist
 * questions as a searchable single input plus a script command, builds answer fields through
 * HtmlFieldBuilder, and clears the survey directory when questions are reloaded. It also decides
 * when a progress bar fits the current question.
 */
package de.evmevik.explicite;

import de.evmevik.survey.HtmlFieldBuilder;
import de.evmevik.survey.ProgressListener;
import de.evmevik.survey.Question;
import de.evmevik.survey.QuestionDefinition;
import de.evmevik.survey.SafeStringBuilder;
import de.evmevik.survey.SurveyController;
import de.evmevik.survey.SurveyUtils;

import java.util.Locale;

public class AppSurveyController extends SurveyController {
	public AppSurveyController(ProgressListener parent) {
		super(parent);
	}

	@Override
	protected void buildDatalistDynamicScript(QuestionDefinition q, String enabled, Question ret, SafeStringBuilder out, StringBuilder js) {
		// Sets the input width to 10 columns and stores the resolved datalist id as the field's
		// code text.
		ret.setInputCols("10");
		ret.setCodeText(String.valueOf(q.resolveDatalistId()));

		// Locale.US keeps the digits ASCII. For question 7 with numeric input this yields
		// ",inputSingleDynamicFID: 7, numericInputSingle:true".
		final String injectHtml = String.format(Locale.US, ",inputSingleDynamicFID: %d, numericInputSingle:%b", q.getId(), q.inputSingleNumeric);

		// The enabled string is appended to the field type name inputSingleSearch.
		out.append(HtmlFieldBuilder.questionInput("inputSingleSearch" + enabled, "", ret, "", injectHtml));

		js.append(String.format(Locale.US, "sendCommand('showDynamicDataListSingle', '%d');", q.getId()));
	}

	@Override
	public String buildAnswer(int questionId, String key, String value, Question answer, String additionalAttributes) {
		return HtmlFieldBuilder.questionField(key, value, answer, additionalAttributes);
	}
	
	@Override
	protected String renderDatalistDropdownRows(SafeStringBuilder page) { return page.toString(); }
	

	@Override
	protected void reloadQuestions() {
		// Deletes the survey's directory. Passing create=false only computes the path.
		SurveyUtils.deleteRecursively(AppUtils.getSurveyDir(projectId, surveyId, false));
	}

	/**
	 * True only for an input question that rendered exactly one field key, on a page that groups
	 * exactly one question. Any exception, such as a missing current question, gives false.
	 */
	boolean renderProgressBar() {
		try {
			final QuestionDefinition q2 = getCurrentQuestion();

			if (q2.type != QuestionDefinition.QuestionType.input)
				return false;

			else if (renderedFieldKeys.size() != 1)
				return false;

			final int pageId = q2.page;

			return state.groupedQuestionIds.get(pageId).size() == 1;
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	protected String buildTitle() {
		// Returns a viewport meta tag, so the page scales to the device width.
		return "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />";
	}

}
