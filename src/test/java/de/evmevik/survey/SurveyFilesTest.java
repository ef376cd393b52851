/*
 * Checks how the sample survey's package is extracted and how its info is read. Each test starts
 * from a fresh install that is logged in with sample survey 7_3 picked.
 */
package de.evmevik.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.evmevik.explicite.MainScreen;

/** The sample survey's package and files as the app extracts and reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class SurveyFilesTest {
	SurveyManager manager;

	@Before
	public void surveyLoaded() throws Exception {
		new MainScreen().loggedIn();
		manager = SurveyManager.getInstance();
	}

	@Test
	public void truncatedPackageLeavesNoPartialSurvey() throws Exception {
		File suz = new File(manager.getSurveysDir(), "7_3.suz");
		byte[] whole = Files.readAllBytes(suz.toPath());
		// Keeps only the first half of the package's bytes, so its zip data ends early.
		Files.write(suz.toPath(), Arrays.copyOf(whole, whole.length / 2));
		try {
			SurveyUtils.extractSurvey(null);
			fail("a truncated package was extracted");
		} catch (RuntimeException expected) {
		}
		// After the failed extraction, the current survey folder must hold no info.txt.
		assertFalse(new File(manager.getCurrentSurveyDir(), "info.txt").exists());
	}

	@Test
	public void lineWithoutAColonAndAnExportTimeInAnotherFormatAreBorne() {
		// An empty line with no colon must be passed over without an error and keep the mandant id
		// read from the P_ID line.
		assertEquals("7", new SurveyInfo().appendLine("P_ID: 7").appendLine("").getMandantId());
		// An export time in another format must not stop the about page from showing the survey's
		// name.
		manager.getController().exportTime = "2026-12-01 10:00:00";
		assertTrue(manager.getController().renderAbout().contains("Shop survey"));
	}
}
