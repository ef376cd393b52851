/*
 * Runs the sample survey's rules page by page through the controller. Each test starts a fresh
 * interview on its first page after a fresh install and login. submit() feeds one page's answers
 * as JSON and returns the HTML of the page rendered next. The last tests check the expression
 * evaluator and rating defaults directly.
 */
package de.evmevik.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.evmevik.explicite.MainScreen;
import de.evmevik.explicite.AppSurveyController;

/** The sample survey's rules, read by the app's own SurveyReader and run by its controller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class SurveyRulesTest {
	AppSurveyController survey;

	@Before
	public void newInterview() throws Exception {
		new MainScreen().loggedIn();
		survey = SurveyManager.getInstance().getController();
		survey.startNewSurvey();
		survey.renderSurveyPage();
	}

	/**
	 * When answers are refused, the page returned is the same page with its error message, as
	 * numberOutsideItsRangeIsRefused shows.
	 */
	String submit(String json) {
		survey.loadFromJson(json);
		return survey.renderSurveyPage();
	}

	@Test
	public void jumpSkipsToItsTargetAndShowIfHidesTheQuestion() {
		// Answer 2 to Q1 goes straight to the About you page; after it comes Last questions, with
		// the bread question left out.
		assertTrue(submit("{\"Q1\":\"2\"}").contains("About you"));
		assertTrue(submit("{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}").contains("Last questions"));
	}

	@Test
	public void showIfShowsTheQuestionWhenItsConditionHolds() {
		submit("{\"Q1\":\"1\"}");
		submit("{\"Q2A1\":\"1\",\"Q2A2\":\"0\",\"Q2A3\":\"0\"}");
		// With Q1 answered 1 and the first Q2 option ticked, the bread question follows About you.
		assertTrue(submit("{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}").contains("Do you like our bread?"));
	}

	@Test
	public void numberOutsideItsRangeIsRefused() {
		submit("{\"Q1\":\"2\"}");
		// Age 17 keeps the interview on About you and adds a message naming the value.
		String page = submit("{\"Q3A1\":\"Bob\",\"Q3A2\":\"17\"}");
		assertTrue(page.contains("About you"));
		assertTrue(page.contains("17 does not meet"));
	}

	@Test
	public void exclusiveAnswerCannotBeCombined() {
		submit("{\"Q1\":\"1\"}");
		// Ticking the third option together with the first is refused with a message.
		String page = submit("{\"Q2A1\":\"1\",\"Q2A2\":\"0\",\"Q2A3\":\"1\"}");
		assertTrue(page.contains("Nothing cannot be combined"));
	}

	@Test
	public void setCommandComputesFromTheAnswers() {
		submit("{\"Q1\":\"2\"}");
		submit("{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}");
		// With age 40 entered, the stored Q5A1 is 41 even though page Q5 was never submitted.
		assertEquals("41", survey.state.fieldValues.get("Q5A1"));
	}

	@Test
	public void screenoutEndsTheInterview() {
		assertTrue(submit("{\"Q1\":\"3\"}").contains("This survey is not for you."));
		assertTrue(survey.isFinished());
	}

	@Test
	public void quotaCountsACompletedInterviewThatMeetsIt() {
		// Quota 1's count before the run; a full matching interview must raise it by exactly one
		// and leave the quota free of errors.
		int before = survey.quotas.get(1).localCount;
		submit("{\"Q1\":\"1\"}");
		submit("{\"Q2A1\":\"1\",\"Q2A2\":\"0\",\"Q2A3\":\"0\"}");
		submit("{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}");
		submit("{\"Q4\":\"1\"}");
		assertTrue(submit("{\"Q5A1\":\"41\",\"Q5A2\":\"\"}").contains("Thank you"));
		assertEquals(before + 1, survey.quotas.get(1).localCount);
		assertFalse(survey.quotas.get(1).isErroneous);
	}

	@Test
	public void dayDifferenceAndDatalistCheckGiveTheirValues() {
		// With the later timestamp given first, a day and a half apart, the result is -1.
		assertEquals("-1", new ExpressionEvaluator("timedifference('day', '2026-12-02 12:00:00', '2026-12-01 00:00:00')").toSql().toString());
		// Berlin must be found in the name column of the Towns datalist.
		assertEquals("true", new ExpressionEvaluator("in_datalist(\"Towns\", \"Berlin\", \"name\")").toSql().toString());
	}

	@Test
	public void emptyRatingValueTakesTheDefaultOfItsPosition() {
		RatingDimension rating = new RatingDimension(new QuestionDefinition(9, "rating"));
		rating.putDefault(1, "bad");
		rating.putDefault(2, "fair");
		rating.putDefault(3, "good");
		// The German list's empty second entry falls back to position 2's default, fair.
		rating.putValues("de", "schlecht,,gut");
		assertEquals("fair", rating.getValueFor(2, "de"));
	}
}
