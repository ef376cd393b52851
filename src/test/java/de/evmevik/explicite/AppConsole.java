package de.evmevik.explicite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The app in its host: Robolectric starts ActivityMain as the launcher does, then each line of the
 * steps file (-Dsteps=FILE) does what the page's script or the user would do, and what the WebView
 * shows afterwards is printed. Steps: sendCommand NAME ARGS..., sendCommandRS ..., sendCommandRB ...,
 * routeInput DESCRIPTOR VALUE, menu ITEM (one of ActivityMain.MENU), back, wait (a second passes);
 * dialog ok|cancel [TEXT] (types TEXT into the open dialog and presses its button), allow (grants the
 * permissions the app asked for), screen (runs the screen the main screen started last), click NAME and
 * stroke NAME (press a view of that screen, or draw a line on it, by its id name, text or class), network
 * [offline] (the connectivity change the system sends).
 * Run: mvn test -Dtest=AppConsole -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class AppConsole {
	ActivityMain main;
	String shownPage = "";
	Activity screen;
	ShadowActivity.IntentForResult started;
	String shownScreen = "";
	Dialog shownDialog;
	final List<String> asked = new ArrayList<>();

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

	void step(String line) throws Exception {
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
			case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); break;
			case "dialog":
				String[] d = rest.split("\\s+", 2);
				MainScreen.answerDialog(d[0].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE, d.length > 1 ? d[1] : null);
				break;
			case "allow": shadowOf(main.getApplication()).grantPermissions(asked.toArray(new String[0])); break;
			case "screen": startScreen(); break;
			case "click": find(screen.getWindow().getDecorView(), rest).performClick(); break;
			case "stroke": stroke(find(screen.getWindow().getDecorView(), rest)); break;
			case "network":
				shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(rest.equals("offline") ? null
						: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
				main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				break;
			default: System.out.println("unknown step");
		}
	}

	/** Runs the activity the main screen started last, as Android would. */
	void startScreen() throws Exception {
		started = shadowOf(main).getNextStartedActivityForResult();
		if (started == null || started.intent.getComponent() == null) {
			System.out.println("[started] " + (started == null ? "no screen" : started.intent));
			return;
		}
		String audio = started.intent.getStringExtra("audioFileName");
		if (audio != null) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.fromFile(new File(audio))), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		screen = Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** The view whose id name, text or class name is the name. */
	static View find(View view, String name) {
		if (view.getId() > 0 && view.getId() == view.getResources().getIdentifier(name, "id", view.getContext().getPackageName())
				|| name.equals(view.getClass().getSimpleName())
				|| view instanceof TextView && name.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	/** A finger drawn across the view, from its top left to its bottom right. */
	static void stroke(View view) {
		if (view.getWidth() == 0) view.layout(0, 0, 400, 200);
		long now = SystemClock.uptimeMillis();
		int[][] points = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, 5}, {MotionEvent.ACTION_MOVE, 9}, {MotionEvent.ACTION_UP, 9}};
		for (int[] p : points) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, p[0], view.getWidth() * p[1] / 10f, view.getHeight() * (p[1] == 5 ? 8 : p[1]) / 10f, 0));
		}
	}

	/** The texts of the screen's views, one a line. */
	static String texts(View view) {
		String text = view instanceof TextView ? ((TextView) view).getText().toString()
				: view.getContentDescription() != null ? "[" + view.getContentDescription() + "]" : "";
		StringBuilder all = new StringBuilder(view.getVisibility() == View.VISIBLE && !text.isEmpty() ? text + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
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
			ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
			if (request != null && !asked.containsAll(Arrays.asList(request.requestedPermissions))) {
				asked.addAll(Arrays.asList(request.requestedPermissions));
				System.out.println("[permission asked] " + String.join(", ", request.requestedPermissions));
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
				shownDialog = dialog;
				System.out.println(("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage()).replaceAll(" +", " ").trim());
				quiet = 0;
			}
			if (screen != null && !texts(screen.getWindow().getDecorView()).equals(shownScreen)) {
				shownScreen = texts(screen.getWindow().getDecorView());
				System.out.println("[screen " + screen.getClass().getSimpleName() + "]\n" + shownScreen.trim());
				quiet = 0;
			}
			if (screen != null && screen.isFinishing()) {
				System.out.println("[screen closed] " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "OK" : "cancelled"));
				if (started.requestCode >= 0) shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				screen = null;
				shownScreen = "";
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
