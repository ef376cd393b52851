package de.evmevik.explicite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	ActivityMain main;

	String page() {
		return shadowOf(main.webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(main.webView).getLastLoadDataWithBaseURL().data;
	}

	String waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !page().contains(text); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("=====\n" + page().replaceAll("(?s)<head>.*?</head>", ""));
		return page();
	}

	void send(String... args) {
		String[] a = new String[6];
		for (int i = 0; i < 6; i++) a[i] = i < args.length ? args[i] : "";
		main.presenter.dispatchCommand(a[0], a[1], a[2], a[3], a[4], a[5]);
	}

	@Test
	public void flow() throws Exception {
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		waitFor("div_surveys");
		send("selectSurvey", "7_3");
		waitFor("startExtractSurveyTask");
		send("startExtractSurveyTask");
		waitFor("password");
		assertTrue(main.presenter.handleRbCommand("checkLogin", "anna", "secret", "", "", ""));
		send("loginOk");
		waitFor("btnStart");
		send("surveyStart");
		waitFor("How often");
		send("results", "{\"Q1\":\"1\"}");
		waitFor("What do you buy");
		send("results", "{\"Q2A1\":\"1\",\"Q2A2\":\"0\",\"Q2A3\":\"0\"}");
		waitFor("About you");
		send("results", "{\"Q3A1\":\"\",\"Q3A2\":\"30\"}");
		waitFor("class=\"error\"");
		send("results", "{\"Q3A1\":\"Bob\",\"Q3A2\":\"30\"}");
		waitFor("bread");
		send("results", "{\"Q4\":\"1\"}");
		waitFor("Last questions");
		send("results", "{\"Q5A1\":\"31\",\"Q5A2\":\"\"}");
		waitFor("Thank you");
		send("results", "{}");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		main.presenter.showStatistic();
		waitFor("interviews_complete");
	}
}
