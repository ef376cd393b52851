/*
 * Runs the app against a local survey server started as a separate Java process on a free port,
 * with a temporary data directory that the tests also read and write. The server offers the
 * XOR-wrapped zip packages found in data/packages, changes its behaviour through
 * data/config.properties, and stores uploaded results under data/results and attached files under
 * data/uploads. Before each test the config is emptied, only the sample package 7_3 is offered,
 * the app is pointed at the server and started fresh through MainScreen. After each test the
 * stored results are deleted. The tests drive the app through the page commands that MainScreen
 * sends and check what the server holds, the files the app writes, and the scripts it runs.
 */
package de.evmevik.explicite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.evmevik.survey.Throttle;
import de.evmevik.survey.XorInputStream;
import de.evmevik.survey.XorOutputStream;

/** The app against the stand-in survey server of stubs/server, started on a free local port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.RecordingWebView.class)
public class ServerCallsTest {
	/**
	 * The server process, data directory and port are static, because one server serves every test
	 * in the class.
	 */
	static Process server;
	static Path data;
	static int port;
	MainScreen app;

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("survey-server");
		Files.createDirectories(data.resolve("packages"));
		// A socket on port 0 gets a free port from the system and is closed again, so the server
		// can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The JVM running the tests also launches the server's single source file, falling back to
		// java on the PATH.
		String java = ProcessHandle.current().info().command().orElse("java");
		server = new ProcessBuilder(java, "stubs/server/SurveyServer.java", "--port", "" + port, "--data", data.toString())
				.redirectErrorStream(true).redirectOutput(data.resolve("server.log").toFile()).start();
		// The server is polled up to 200 times, 100 ms apart (about 20 seconds), and setup returns
		// at the first connection that succeeds.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void pointTheAppAtTheServer() throws Exception {
		// The empty config brings back the server's default behaviour for each test.
		config("");
		// Old packages are deleted so that only the sample 7_3 is offered until a test adds more.
		try (var files = Files.list(data.resolve("packages"))) {
			for (Path p : (Iterable<Path>) files::iterator) Files.delete(p);
		}
		pack("7", "3", "2026-12-01 10:00:00");
		// The URL is stored before the main screen starts, so the app's first server calls already
		// use it.
		AppUtils.setPref("pref_server_url", "http://127.0.0.1:" + port + "/");
		app = new MainScreen();
	}

	@After
	public void clearResults() throws Exception {
		// The walk is sorted in reverse order, so files are deleted before their folders; the
		// results folder itself is kept.
		try (var files = Files.walk(data.resolve("results"))) {
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data.resolve("results"))).forEach(p -> p.toFile().delete());
		}
	}

	static void config(String text) throws Exception {
		Files.writeString(data.resolve("config.properties"), text);
	}

	/** The sample survey as the package P_S.suz the server offers. */
	static void pack(String p, String s, String exportTime) throws Exception {
		// The zip is written through XorOutputStream with key 5, which is how the server offers
		// packages.
		try (ZipOutputStream zip = new ZipOutputStream(new XorOutputStream(new FileOutputStream(data.resolve("packages").resolve(p + "_" + s + ".suz").toFile()), (byte) 5))) {
			for (String name : new String[]{"info.txt", "options.xml", "survey.xml"}) {
				// The three sample files are copied with their project and survey ids rewritten;
				// for example pack("8", "1", …) gives 8_1.suz with P_ID: 8. The export-time line
				// is replaced only where it matches the sample's own value.
				String text = Files.readString(Path.of("src/main/survey", name))
						.replace("P_ID: 7", "P_ID: " + p).replace("S_ID: 3", "S_ID: " + s)
						.replace("P_ID=\"7\" S_ID=\"3\"", "P_ID=\"" + p + "\" S_ID=\"" + s + "\"")
						.replace("ExportTime: 2026-12-01 10:00:00", "ExportTime: " + exportTime);
				zip.putNextEntry(new ZipEntry(name));
				zip.write(text.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	int resultsHeld() throws Exception {
		int count = 0;
		try (var files = Files.list(data.resolve("results"))) {
			// The split uses limit -1 so trailing empty pieces are kept, and pieces minus one
			// equals the number of tags: "a<data>b<data>" gives 3 pieces, so 2 results.
			for (Path p : (Iterable<Path>) files::iterator) count += Files.readString(p).split("<data>", -1).length - 1;
		}
		return count;
	}

	@Test
	public void fieldManagementDownloadsTheOfferedSurveyAndTheListShowsStates() throws Exception {
		// Field management is switched on and a second package, 8_1, is offered next to 7_3.
		config("fieldManagement=true\n");
		pack("8", "1", "2026-12-01 10:00:00");
		app.send("checkSurveysState");
		assertTrue(app.script("addSurveyItem").contains("fieldManagementActions"));
		app.send("performFieldManagementActions");
		// The script's return value is not used; the call only waits until the download reports
		// 100.
		app.script("setProgress1(100)");
		assertTrue(new File(app.manager().getSurveysDir(), "8_1.suz").exists());
		// Throttle(100) must hold a second waitForInterval back until about 100 ms after the
		// first; the check allows 90 ms.
		Throttle progress = new Throttle(100);
		progress.waitForInterval();
		long start = System.currentTimeMillis();
		progress.waitForInterval();
		assertTrue(System.currentTimeMillis() - start >= 90);
		// Setting 7_3 to archived must show the translated isArchived text in its row, while 8_1
		// is listed under its survey name.
		config("state.7_3=archived\n");
		app.send("checkSurveysState");
		assertTrue(app.script("ssr_7_3").contains(de.evmevik.survey.Translations.getInstance().translate("isArchived")));
		assertTrue(app.script("ssr_8_1").contains("Shop survey"));
	}

	/** Ann and Ben interviewed; the export page shows. */
	void twoInterviewsToExport() throws Exception {
		app.loggedIn();
		app.interview("Ann");
		// Empty results move past the end page back to the start page, where the second interview
		// begins.
		app.send("results", "{}");
		app.waitFor("btnStart");
		app.interview("Ben");
		app.main.presenter.showExport("", "");
		app.waitFor("exportConfig");
	}

	@Test
	public void twoInterviewsAreUploadedAndTheServerHoldsThem() throws Exception {
		twoInterviewsToExport();
		app.send("exportStart", "{\"location\":\"online\",\"limitation\":\"new\",\"filename\":\"\"}");
		// waitFor returns the page, so the assertion fails with the page shown if the upload
		// message never appears.
		assertTrue(app.waitFor("2 results uploaded").contains("2 results uploaded"));
		assertEquals(2, resultsHeld());
	}

	@Test
	public void localExportFileReadsBackWithBothInterviews() throws Exception {
		twoInterviewsToExport();
		// With filename missing/shop, the toast names missing/shop.ans and both results keep
		// exported = 0.
		app.send("exportStart", "{\"location\":\"local\",\"limitation\":\"new\",\"filename\":\"missing/shop\"}");
		// The toast is polled for up to 300 rounds of 20 ms, because the export runs on the app's
		// own threads.
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			MainScreen.idle();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("missing/shop.ans"));
		assertEquals(2, AppDatabase.getInstance().queryInt("results", "exported = 0"));
		ByteArrayOutputStream oneByte = new ByteArrayOutputStream();
		// One byte with its high bit set must read back as 128, not as -1 or a negative number, so
		// it is not taken for the end of the stream.
		new XorOutputStream(oneByte, (byte) 5).write((byte) 0x80);
		assertEquals(0x80, new XorInputStream(new ByteArrayInputStream(oneByte.toByteArray()), (byte) 5).read());
		app.send("exportStart", "{\"location\":\"local\",\"limitation\":\"all\",\"filename\":\"shop\"}");
		app.waitFor("shop.ans");
		byte[] file = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "mobilingress/shop.ans").toPath());
		// The first four bytes form an ASCII header that is not XORed; the rest is XORed with 5
		// and then gzipped.
		assertEquals("002_", new String(file, 0, 4, StandardCharsets.US_ASCII));
		for (int i = 4; i < file.length; i++) file[i] ^= 5;
		String xml = new String(new GZIPInputStream(new ByteArrayInputStream(file, 4, file.length - 4)).readAllBytes(), StandardCharsets.UTF_8);
		// Without a limit the split drops trailing empty pieces, and the XML continues after its
		// last tag, so 3 pieces means 2 results.
		assertEquals(3, xml.split("<data>").length);
		assertTrue(xml.contains("Ann") && xml.contains("Ben"));
	}

	@Test
	public void serverErrorCodeIsShownAsTheAppsText() throws Exception {
		// With strictIds the server rejects ids it does not offer, and only 9_9 is offered now, so
		// project 7 is refused.
		config("strictIds=true\n");
		Files.delete(data.resolve("packages").resolve("7_3.suz"));
		pack("9", "9", "2026-12-01 10:00:00");
		app.loggedIn();
		app.interview("Ann");
		app.main.presenter.showExport("", "");
		app.waitFor("exportConfig");
		app.send("exportStart", "{\"location\":\"online\",\"limitation\":\"new\",\"filename\":\"\"}");
		// The server's error is turned into the app's own sentence, and nothing is stored on the
		// server.
		assertTrue(app.waitFor("is not on the server").contains("Project 7 is not on the server."));
		assertEquals(0, resultsHeld());
	}

	@Test
	public void serverThatIsNotRunningGivesTheAppsErrorText() throws Exception {
		// Nothing listens on port 1, so the survey check must fail with the app's message.
		AppUtils.setPref("pref_server_url", "http://127.0.0.1:1/");
		app.send("checkSurveysState");
		assertTrue(app.script("theStatus").contains("The survey check failed."));
		app.send("skipCheckSurveysState");
		// After skipping, the same check against the running server must announce version 9.9.
		config("versionAvailable=9.9\n");
		AppUtils.setPref("pref_server_url", "http://127.0.0.1:" + port + "/");
		app.send("checkSurveysState");
		assertTrue(app.script("downloadNewVersion").contains("downloadNewVersion"));
	}

	@Test
	public void newerSurveyOnTheServerIsOfferedAsUpdate() throws Exception {
		// The sample is repacked with a later export time, so the server's 7_3 is newer than the
		// one installed.
		pack("7", "3", "2026-12-10 10:00:00");
		app.surveyPicked();
		app.send("doneLoadingSiteUpdate");
		assertTrue(app.script("showUpdateAvailable").startsWith("showUpdateAvailable"));
		app.send("doSurveyUpdateInit");
		app.waitFor("doSurveyUpdate'");
		app.send("doSurveyUpdate");
		app.waitFor("startExtractSurveyTask");
		app.send("startExtractSurveyTask");
		app.waitFor("username");
		// After the update the current survey carries the export time packed at the start of this
		// test.
		assertEquals("2026-12-10 10:00:00", app.manager().getCurrentSurvey().getExportTime());
	}

	@Test
	public void newerAppVersionIsAnnounced() throws Exception {
		config("versionAvailable=9.9\n");
		app.send("checkSurveysState");
		assertTrue(app.script("downloadNewVersion").contains("downloadNewVersion"));
	}

	@Test
	public void networkComingBackUploadsWhatIsLeft() throws Exception {
		app.loggedIn();
		app.interview("Ann");
		// auto_export is set on every survey, so a connectivity broadcast sends what is left
		// without any page command.
		AppDatabase.getInstance().runFormatted("UPDATE surveys SET auto_export = %d", 1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The loop waits for the first result to arrive, up to 300 rounds of 20 ms, before
		// checking that exactly one is held.
		for (int i = 0; i < 300 && resultsHeld() == 0; i++) {
			Thread.sleep(20);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals(1, resultsHeld());
	}

	@Test
	public void retiredSurveyIsUploadedThenDropped() throws Exception {
		app.loggedIn();
		app.interview("Ann");
		// 7_3 is marked deleted while its one result is still unsent.
		config("fieldManagement=true\nstate.7_3=deleted\n");
		app.main.presenter.showSelectSurvey();
		app.send("checkSurveysState");
		assertTrue(app.script("addSurveyItem").contains("fieldManagementActions"));
		// With the server unreachable the actions cannot upload, so the survey file and its unsent
		// result must both stay.
		AppUtils.setPref("pref_server_url", "http://127.0.0.1:1/");
		app.send("performFieldManagementActions");
		app.script("setProgress1(100)");
		assertTrue(new File(app.manager().getSurveysDir(), "7_3.suz").exists());
		assertEquals(1, AppDatabase.getInstance().queryInt("results", "exported = 0"));
		AppUtils.setPref("pref_server_url", "http://127.0.0.1:" + port + "/");
		// Old scripts are cleared so that script() finds the new survey list and not the earlier
		// one.
		MainScreen.RecordingWebView.scripts.clear();
		app.send("checkSurveysState");
		assertTrue(app.script("addSurveyItem").contains("fieldManagementActions"));
		app.send("performFieldManagementActions");
		app.script("setProgress1(100)");
		// Once the result is uploaded, the deleted survey's package is removed.
		assertEquals(1, resultsHeld());
		assertTrue(!new File(app.manager().getSurveysDir(), "7_3.suz").exists());
	}

	@Test
	public void photoTravelsWithTheUploadAndTheLocalExport() throws Exception {
		app.loggedIn();
		app.send("surveyStart");
		app.waitFor("How often");
		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Q5A2_1.jpg");
		// The four bytes begin with FF D8, the start marker of a JPEG file.
		Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
		// The file is registered with the controller under Q5A2, so the answer Q5A2_1.jpg refers
		// to it.
		app.manager().getController().state.files.put("Q5A2", photo.getPath());
		// Answer 2 leads past the purchase page straight to About you, and the next page goes
		// straight to Last questions.
		app.send("results", "{\"Q1\":\"2\"}");
		app.waitFor("About you");
		app.send("results", "{\"Q3A1\":\"Bob\",\"Q3A2\":\"40\"}");
		app.waitFor("Last questions");
		app.send("results", "{\"Q5A1\":\"41\",\"Q5A2\":\"Q5A2_1.jpg\"}");
		app.waitFor("txtEnd");
		app.main.presenter.showExport("", "");
		app.waitFor("exportConfig");
		app.send("exportStart", "{\"location\":\"online\",\"limitation\":\"new\",\"filename\":\"\"}");
		app.waitFor("1 result uploaded");
		// The online upload sends the photo along, and the server keeps it under its own file
		// name.
		assertTrue(Files.exists(data.resolve("uploads").resolve("Q5A2_1.jpg")));
		app.send("exportStart", "{\"location\":\"local\",\"limitation\":\"all\",\"filename\":\"shop\"}");
		app.waitFor("shop.ans");
		// The local export writes the attachments into shop_001.zip next to shop.ans.
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "mobilingress/shop_001.zip").exists());
	}

	@Test
	public void resultsLeftAtStartAreUploadedVisibly() throws Exception {
		app.loggedIn();
		app.interview("Ann");
		AppDatabase.getInstance().runFormatted("UPDATE surveys SET auto_export = %d", 1);
		// The restart keeps the database, and its first page offers the auto-export of the unsent
		// result.
		MainScreen again = MainScreen.restart("autoExportSurvey");
		assertTrue(again.page().contains("autoExportSurvey"));
		// The arguments are the project, the survey and the value 1.
		again.send("startExportOnlineAutoVisible", "7", "3", "1");
		assertTrue(again.script("checkSurvey").contains("checkSurvey"));
		assertEquals(1, resultsHeld());
	}
}
