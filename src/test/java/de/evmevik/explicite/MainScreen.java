package de.evmevik.explicite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.evmevik.survey.SurveyManager;

/** Test helper: ActivityMain started as the launcher starts it, driven as the page's script drives it. */
public class MainScreen {
	/** Keeps every script the app runs in the page. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final List<String> scripts = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	public final ActivityMain main;

	/** A new main screen on an empty database, as after a fresh install. */
	public MainScreen() throws Exception {
		this(true, "div_surveys");
	}

	/** The app started again on the database it has, until its first page shows the text. */
	public static MainScreen restart(String shows) throws Exception {
		return new MainScreen(false, shows);
	}

	/** The next AppDatabase.getInstance() opens a new, empty database file. */
	static void forgetDatabase() throws Exception {
		java.lang.reflect.Field database = AppDatabase.class.getDeclaredField("instance");
		database.setAccessible(true);
		database.set(null, null);
		org.robolectric.RuntimeEnvironment.getApplication().deleteDatabase("myDatabase.db");
	}

	private MainScreen(boolean freshInstall, String shows) throws Exception {
		if (freshInstall) forgetDatabase();
		RecordingWebView.scripts.clear();
		SurveyManager.getInstance().surveyStore = null;
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		waitFor(shows);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String page() {
		return shadowOf(main.webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(main.webView).getLastLoadDataWithBaseURL().data;
	}

	/** Lets the app's threads and the main looper run until the page shows the text. */
	public String waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 300 && !page().contains(text); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return page();
	}

	/** The last script the app ran that contains the text. */
	public String script(String text) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			java.util.List<String> scripts = RecordingWebView.scripts;
			for (int k = scripts.size() - 1; k >= 0; k--) if (scripts.get(k).contains(text)) return scripts.get(k);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return "";
	}

	public void send(String... args) {
		String[] a = {"", "", "", "", "", ""};
		System.arraycopy(args, 0, a, 0, args.length);
		main.new Bridge().sendCommand(a[0], a[1], a[2], a[3], a[4], a[5]);
	}

	/** Picks the sample survey; the page that checks for its update shows. */
	public MainScreen surveyPicked() throws InterruptedException {
		send("selectSurvey", "7_3");
		waitFor("startExtractSurveyTask");
		send("startExtractSurveyTask");
		waitFor("doneLoadingSiteUpdate");
		return this;
	}

	/** Picks the sample survey and logs in; the start page shows. */
	public MainScreen loggedIn() throws InterruptedException {
		surveyPicked();
		send("skipUpdateCheck");
		waitFor("username");
		main.new Bridge().sendCommandRB("checkLogin", "anna", "secret", "", "", "");
		send("loginOk");
		waitFor("btnStart");
		return this;
	}

	/** Answers the sample survey to its end page: weekly shopper, bread, Bob aged 40, likes bread. */
	public void interview(String name) throws InterruptedException {
		send("surveyStart");
		waitFor("How often");
		send("results", "{\"Q1\":\"1\"}");
		waitFor("What do you buy");
		send("results", "{\"Q2A1\":\"1\",\"Q2A2\":\"0\",\"Q2A3\":\"0\"}");
		waitFor("About you");
		send("results", "{\"Q3A1\":\"" + name + "\",\"Q3A2\":\"40\"}");
		waitFor("bread");
		send("results", "{\"Q4\":\"1\"}");
		waitFor("Last questions");
		send("results", "{\"Q5A1\":\"41\",\"Q5A2\":\"\"}");
		waitFor("txtEnd");
	}

	/** Types the text (if any) into the open dialog's field and presses its button. */
	public static void answerDialog(int button, String text) {
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.view.View field = shadowOf(dialog).getView();
		if (text != null && field instanceof android.widget.EditText) ((android.widget.EditText) field).setText(text);
		dialog.getButton(button).performClick();
		idle();
	}

	SurveyManager manager() {
		return SurveyManager.getInstance();
	}

	/** The next activity the main screen started. */
	android.content.Intent waitForActivity() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			android.content.Intent intent = shadowOf(main).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}
}
