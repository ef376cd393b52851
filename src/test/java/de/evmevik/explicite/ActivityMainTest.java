/*
 * Robolectric tests that drive ActivityMain through the MainScreen helper. Each test sends bridge
 * commands as the page's script would, waits until the WebView shows an expected text, and then
 * asserts on the shown HTML, stored preferences, database counts, dialogs or started activities.
 * Answers go in as JSON keyed Q<n> for a single answer and Q<n>A<m> for each answer field.
 */
package de.evmevik.explicite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class ActivityMainTest {

	@Test
	public void interviewIsAnsweredSavedAndCounted() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		app.send("surveyStart");
		app.waitFor("How often");
		app.send("results", "{\"Q1\":\"1\"}");
		assertTrue(app.waitFor("What do you buy").contains("What do you buy"));
		// Going back from the second page must show the first question again, and answering it the
		// same way leads to the same second page.
		app.send("surveyBack");
		assertTrue(app.waitFor("How often").contains("How often"));
		app.send("results", "{\"Q1\":\"1\"}");
		app.waitFor("What do you buy");
		app.send("results", "{\"Q2A1\":\"1\",\"Q2A2\":\"0\",\"Q2A3\":\"0\"}");
		app.waitFor("About you");
		// The empty Q3A2 is refused: the page comes back with an error, and the typed name
		// reappears in its input with <, > and & escaped as entities.
		app.send("results", "{\"Q3A1\":\"Jo <Baker> & Sons\",\"Q3A2\":\"\"}");
		String shownAgain = app.waitFor("class=\"error\"");
		assertTrue(shownAgain.contains("Please fill in this answer."));
		assertTrue(shownAgain.contains("value=\"Jo &lt;Baker&gt; &amp; Sons\""));
		app.send("results", "{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}");
		app.waitFor("bread");
		app.send("results", "{\"Q4\":\"1\"}");
		app.waitFor("Last questions");
		// The empty Q5A2 does not stop the interview from reaching its closing text.
		app.send("results", "{\"Q5A1\":\"41\",\"Q5A2\":\"\"}");
		assertTrue(app.waitFor("txtEnd").contains("Thank you for taking part."));
		// The finished interview must be counted once in the statistic table.
		app.main.presenter.showStatistic();
		assertTrue(app.waitFor("interviews_complete").contains("<td id=\"interviews_complete\">1</td>"));
	}

	@Test
	public void surveyListLoadsTheOnlySurvey() throws Exception {
		MainScreen app = new MainScreen();
		// Without a login, skipping the state check must give a script offering the single survey,
		// and the app must ask for the notification permission.
		app.send("skipCheckSurveysState");
		assertTrue(app.script("loadTheOneSurvey").contains("sendCommand('loadTheOneSurvey')"));
		assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.main).getLastRequestedPermission().requestedPermissions[0]);
		app.send("loadTheOneSurvey");
		assertTrue(app.waitFor("startExtractSurveyTask").contains("Unpacking the survey"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		MainScreen app = new MainScreen().surveyPicked();
		app.send("skipUpdateCheck");
		assertTrue(app.waitFor("username").contains("id=\"password\""));
		// sendCommandRB returns a boolean, and checkLogin with a wrong password must return false.
		assertEquals(false, app.main.new Bridge().sendCommandRB("checkLogin", "anna", "wrong", "", "", ""));
	}

	@Test
	public void menuOpensExportSettingsAboutAndPartials() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		// Each pair is a MENU entry and a text the page it opens must show; the click index is the
		// entry's position in ActivityMain.MENU.
		String[][] items = {{"export", "exportConfig"}, {"settingHeadline", "btnSaveSettings"}, {"menuInformations", "Customer number"},
				{"partials", "Partial interviews"}, {"statistic", "interviews_complete"}};
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(app.main);
		app.main.onCreateOptionsMenu(menu);
		assertEquals("Select survey", menu.findItem(0).getTitle().toString());
		for (String[] item : items) {
			shadowOf(app.main).clickMenuItem(java.util.Arrays.asList(ActivityMain.MENU).indexOf(item[0]));
			assertTrue(item[0], app.waitFor(item[1]).contains(item[1]));
		}
	}

	@Test
	public void partialInterviewIsResumed() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		app.send("surveyStart");
		app.waitFor("How often");
		app.send("results", "{\"Q1\":\"1\"}");
		app.waitFor("What do you buy");
		// Saving in the middle of an interview must count it as one partial interview.
		app.main.presenter.saveAndShowStatistic();
		assertTrue(app.waitFor("interviews_partial").contains("<td id=\"interviews_partial\">1</td>"));
		app.main.presenter.showPartials("");
		String page = app.waitFor("loadPartial");
		// Both regexes start with a greedy (?s).*, so on a page listing several partials they pick
		// the tan and unique word of the last loadPartial call.
		String tan = page.replaceAll("(?s).*sendCommand\\('loadPartial', '(\\d+)'.*", "$1");
		String unique = page.replaceAll("(?s).*sendCommand\\('loadPartial', '\\d+', '(\\w+)'.*", "$1");
		app.send("loadPartial", tan, unique);
		assertTrue(app.waitFor("What do you buy").contains("What do you buy"));
	}

	@Test
	public void photoAnswerComesBackIntoThePageAndTheResult() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		app.send("surveyStart");
		app.waitFor("How often");
		// A photo descriptor must start ActivityPhotoCapture with an outputFilePath; the test
		// writes one byte there and returns RESULT_OK as that screen would.
		app.main.new Bridge().routeInput("{name:'Q5A2',type:'photo'}", "");
		android.content.Intent started = app.waitForActivity();
		assertEquals(ActivityPhotoCapture.class.getName(), started.getComponent().getClassName());
		java.io.File file = new java.io.File(started.getStringExtra("outputFilePath"));
		java.nio.file.Files.write(file.toPath(), new byte[]{1});
		shadowOf(app.main).receiveResult(started, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("outputFilePath", file.getPath()));
		assertTrue(app.script("photodiv").contains(file.getName()));
		// The file name must reach the photo div's script, and the controller's state must map
		// Q5A2 to the file's absolute path.
		assertEquals(file.getAbsolutePath(), app.manager().getController().state.files.get("Q5A2"));
	}

	@Test
	public void languageMenuShowsThePageInThePickedLanguage() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(app.main);
		app.main.onCreateOptionsMenu(menu);
		// The language submenu sits at the MENU index of language; picking the item titled with
		// Deutsch must turn the start button's label into Interview starten.
		android.view.SubMenu languages = menu.findItem(java.util.Arrays.asList(ActivityMain.MENU).indexOf("language")).getSubMenu();
		for (int i = 0; i < languages.size(); i++) {
			if (languages.getItem(i).getTitle().toString().contains("Deutsch")) app.main.onOptionsItemSelected(languages.getItem(i));
		}
		assertTrue(app.waitFor("Interview starten").contains("value=\"Interview starten\""));
	}

	@Test
	public void resultsAreDeletedAfterConfirmation() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		app.interview("Ann");
		app.main.presenter.showStatistic();
		app.waitFor("btn_delete_results");
		app.send("deleteResults");
		// The looper must run before getLatestDialog so the confirmation dialog exists; only
		// pressing its positive button empties the results table and shows 0 interviews.
		MainScreen.idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreen.idle();
		assertEquals(0, AppDatabase.getInstance().queryCount("results"));
		assertTrue(app.waitFor("<td id=\"interviews\">0</td>").contains("<td id=\"interviews\">0</td>"));
	}

	@Test
	public void deletedSurveyLeavesTheList() throws Exception {
		MainScreen app = new MainScreen();
		// Deleting survey 7_3 must remove its .suz file from the surveys directory and leave the
		// survey list empty.
		app.send("deleteSurveys", "7_3");
		app.waitFor("div_surveys");
		MainScreen.idle();
		assertTrue(!new java.io.File(app.manager().getSurveysDir(), "7_3.suz").exists());
		assertTrue(app.manager().getSurveys().isEmpty());
	}

	@Test
	public void savedSettingsAreKept() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		shadowOf(app.main).clickMenuItem(java.util.Arrays.asList(ActivityMain.MENU).indexOf("settingHeadline"));
		app.waitFor("btnSaveSettings");
		// Of these saved answers, the asserts below expect a bottom button position, font size 18
		// and the keep-screen-on window flag.
		app.send("saveSettings", "{\"Q1\":\"2\",\"Q2\":\"1\",\"Q3\":\"2\",\"Q4\":\"1\",\"Q5A1\":\"18\",\"Q5A2\":\"100\",\"Q5A3\":\"100\",\"Q6A1\":\"\",\"Q7A1\":\"1\",\"Q7A2\":\"1\"}");
		MainScreen.idle();
		assertEquals("bottom", AppUtils.getPref("pref_button_position", ""));
		assertEquals("18", AppUtils.getPref("pref_fontsize", ""));
		assertTrue((app.main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		app.main.presenter.showLogin();
		String login = app.waitFor("fastclick");
		assertTrue(login.contains("fastclick.min.js"));
		// The lookahead regex matches when a <script opens before the previous <script> is closed,
		// so the login page must contain no such nested script tag.
		assertTrue(!login.matches("(?s).*<script>((?!</script>).)*<script.*"));
	}

	@Test
	public void surveyNeverCheckedByTheServerCanBeStartedAfterARestart() throws Exception {
		new MainScreen().loggedIn();
		// The first instance logs in; restart brings up a new one at div_surveys, where the start
		// button's display must be empty and so not hidden.
		MainScreen app = MainScreen.restart("div_surveys").loggedIn();
		assertTrue(app.page().contains("id=\"btnStart\" class=\"submit\" style=\"display:;\""));
	}

	@Test
	public void textDialogFillsTheAnswerAndItsDatalist() throws Exception {
		MainScreen app = new MainScreen().loggedIn();
		app.send("surveyStart");
		app.waitFor("How often");
		// With Q1 answered 2 the survey goes straight to About you, skipping the page that answer
		// 1 leads to.
		app.send("results", "{\"Q1\":\"2\"}");
		app.waitFor("About you");
		app.send("results", "{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}");
		assertTrue(app.waitFor("Your town").contains("<div id=\"ldQ5A3\"></div>"));
		app.main.new Bridge().routeInput("{name:'Q5A3',type:'single',datalist:1}", "");
		MainScreen.idle();
		// Cancelling the text dialog must enable the input again.
		MainScreen.answerDialog(android.content.DialogInterface.BUTTON_NEGATIVE, null);
		assertTrue(app.script("dummy").contains("prop('disabled', false)"));
		app.main.new Bridge().routeInput("{name:'Q5A3',type:'single',datalist:1}", "");
		MainScreen.idle();
		// Confirming with Br must fill the datalist with Bremen and leave out Berlin, so the test
		// expects entries matching the typed text.
		MainScreen.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE, "Br");
		String list = app.script("dge('ldQ5A3')");
		assertTrue(list.contains("<option>Bremen</option>") && !list.contains("Berlin"));
	}
}
