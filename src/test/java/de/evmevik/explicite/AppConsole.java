package de.evmevik.explicite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app in its host: Robolectric starts ActivityMain as the launcher does, then each line of the
 * steps file (-Dsteps=FILE) does what the page's script or the user would do, and what the WebView
 * shows afterwards is printed. Steps: sendCommand NAME ARGS..., sendCommandRS ..., sendCommandRB ...,
 * routeInput DESCRIPTOR VALUE, menu ITEM (one of ActivityMain.MENU), back, wait.
 * Run: mvn test -Dtest=AppConsole -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class AppConsole {
	ActivityMain main;
	String shownPage = "";


	@Test
	public void run() throws Exception {
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		settle();
		String steps = System.getProperty("steps");
		List<String> lines = steps == null ? List.of() : Files.readAllLines(Path.of(steps));
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) continue;
			System.out.println("\n> " + line);
			step(line.trim());
			settle();
		}
	}

	void step(String line) {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		String[] a = args(rest);
		ActivityMain.Bridge bridge = main.new Bridge();
		switch (words[0]) {
			case "sendCommand": bridge.sendCommand(a[0], a[1], a[2], a[3], a[4], a[5]); break;
			case "sendCommandRS": System.out.println("= " + bridge.sendCommandRS(a[0], a[1], a[2], a[3], a[4], a[5])); break;
			case "sendCommandRB": System.out.println("= " + bridge.sendCommandRB(a[0], a[1], a[2], a[3], a[4], a[5])); break;
			case "routeInput": bridge.routeInput(a[0], a[1]); break;
			case "menu": shadowOf(main).clickMenuItem(Arrays.asList(ActivityMain.MENU).indexOf(rest)); break;
			case "back": main.onBackPressed(); break;
			case "wait": break;
			default: System.out.println("unknown step");
		}
	}

	/** Up to six words; a word that starts with { or [ takes the rest of the line. */
	static String[] args(String rest) {
		String[] a = {"", "", "", "", "", ""};
		for (int i = 0; i < 6 && !rest.isEmpty(); i++) {
			if (rest.startsWith("{") || rest.startsWith("[") || i == 5) {
				a[i] = rest;
				break;
			}
			String[] w = rest.split("\\s+", 2);
			a[i] = w[0];
			rest = w.length > 1 ? w[1] : "";
		}
		return a;
	}

	/** Lets the app's threads and the main looper run until the screen stays the same. */
	void settle() throws InterruptedException {
		int quiet = 0;
		for (int i = 0; i < 500 && quiet < 40; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			quiet++;
			while (!MainScreen.RecordingWebView.scripts.isEmpty()) {
				System.out.println("[script] " + MainScreen.RecordingWebView.scripts.remove(0));
				quiet = 0;
			}
			String page = shadowOf(main.webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(main.webView).getLastLoadDataWithBaseURL().data;
			if (!page.equals(shownPage)) {
				shownPage = page;
				System.out.println("[page]\n" + text(page));
				quiet = 0;
			}
		}
	}

	/** The page as text: inputs, buttons and selects as [..], script and head left out. */
	static String text(String html) {
		return html.replaceAll("(?s)<head>.*?</head>|<script.*?</script>", "")
				.replaceAll("(?s)<input([^>]*?)type=[\"']button[\"']([^>]*)>", "[button$1$2]")
				.replaceAll("(?s)<input([^>]*)>", "[input$1]")
				.replaceAll("(?s)<(select|textarea)([^>]*)>", "[$1$2]")
				.replaceAll("\\s(class|style|alt|colspan|size|for|data-[\\w-]+)=(\"[^\"]*\"|'[^']*')", "")
				.replaceAll("(?s)<[^>]+>", " ")
				.replaceAll("&nbsp;", " ")
				.replaceAll("[ \\t]+", " ")
				.replaceAll("(?m)^ +| +$", "")
				.replaceAll("\\n{2,}", "\n").trim();
	}
}
