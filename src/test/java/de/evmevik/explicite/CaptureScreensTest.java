/*
 * Starts each media capture screen with the outputFilePath extra that the main screen passes,
 * drives its buttons or touch input under Robolectric, and checks the result the screen returns:
 * RESULT_OK with the same path, or RESULT_CANCELED. The start helper builds the intent and runs
 * the activity through create, start and resume. idle drains the main looper for work the screens
 * post, such as a camera callback. The playback screen reads a different extra, audioFileName, and
 * finishes once the shadow player reaches the end of the recording.
 */
package de.evmevik.explicite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.evmevik.mobilingressv3_1.R;

/** Each capture screen started with the intent the main screen gives it, run to its result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {
	/**
	 * All output files are placed in the app's external files directory.
	 */
	final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

	<T extends Activity> T start(Class<T> screen, File file) {
		// The capture screens read outputFilePath and hand the same path back in their result
		// intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("outputFilePath", file.getPath());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void photoIsWrittenAsJpegAndReturned() throws Exception {
		// The camera permission is granted before the screen starts, so it opens with the camera
		// allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		File file = new File(dir, "photo.jpg");
		ActivityPhotoCapture screen = start(ActivityPhotoCapture.class, file);
		screen.findViewById(R.id.btnTakePicture).performClick();
		// The picture is delivered through posted callbacks, so the looper is drained before the
		// result is read.
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(file.getPath(), shadowOf(screen).getResultIntent().getStringExtra("outputFilePath"));
	}

	@Test
	public void audioRecordingIsStoppedAndReturned() {
		File file = new File(dir, "record.3gp");
		ActivityRecordAudio screen = start(ActivityRecordAudio.class, file);
		screen.findViewById(R.id.btnAudioRecordStop).performClick();
		// Stop finishes the screen at once, with no looper idling needed.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(file.getPath(), shadowOf(screen).getResultIntent().getStringExtra("outputFilePath"));
	}

	@Test
	public void audioRecordingCancelNeedsTwoPressesAndDeletesTheFile() throws Exception {
		File file = new File(dir, "cancel.3gp");
		// A one-byte file is written first, so that its deletion can be seen.
		Files.write(file.toPath(), new byte[]{1});
		ActivityRecordAudio screen = start(ActivityRecordAudio.class, file);
		screen.findViewById(R.id.btnAudioRecordCancel).performClick();
		// The first cancel press leaves the screen open.
		assertTrue(!screen.isFinishing());
		screen.findViewById(R.id.btnAudioRecordCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		// The second press returns RESULT_CANCELED and removes the recording file.
		assertTrue(!file.exists());
	}

	@Test
	public void recordingIsPlayedToItsEnd() {
		File file = new File(dir, "played.3gp");
		DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
		// The shadow player is told the file lasts 1000 ms and needs 0 ms to prepare; without this
		// entry it has no media for that URI.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPlayAudio.class).putExtra("audioFileName", file.getPath());
		ActivityPlayAudio screen = Robolectric.buildActivity(ActivityPlayAudio.class, intent).setup().get();
		assertTrue(!screen.isFinishing());
		// Moving the clock 1500 ms passes the 1000 ms end, so completion fires and the screen
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signatureIsSavedAsPngAndReturned() throws Exception {
		File file = new File(dir, "signature.png");
		ActivitySignature screen = start(ActivitySignature.class, file);
		// A 200x100 layout gives the view a size, so the stroke from (10,10) to (150,80) falls
		// inside it.
		screen.signature.layout(0, 0, 200, 100);
		long now = SystemClock.uptimeMillis();
		screen.signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		screen.signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, 80, 0));
		screen.signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 80, 0));
		// save is called directly with the target file instead of going through a button.
		screen.save(file);
		byte[] png = Files.readAllBytes(file.toPath());
		// Every PNG file starts with byte 0x89 followed by 'P', 'N', 'G'.
		assertEquals('P', png[1]);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(file.getPath(), shadowOf(screen).getResultIntent().getStringExtra("outputFilePath"));
	}

	@Test
	public void videoIsRecordedAndReturned() {
		File file = new File(dir, "video.mp4");
		ActivityVideoCapture screen = start(ActivityVideoCapture.class, file);
		// The first press starts recording and the second press stops it and returns.
		screen.findViewById(R.id.btnRecord).performClick();
		screen.findViewById(R.id.btnRecord).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(file.getPath(), shadowOf(screen).getResultIntent().getStringExtra("outputFilePath"));
		// On the camera's parameters, the video size list is set to 320x240 and 800x600, which
		// leaves out 640x480; the second run must still end with RESULT_OK.
		Camera.Parameters noVgaCamera = Camera.open(0).getParameters();
		noVgaCamera.set("video-size-values", "320x240,800x600");
		try {
			screen = start(ActivityVideoCapture.class, file);
			screen.findViewById(R.id.btnRecord).performClick();
			screen.findViewById(R.id.btnRecord).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		} finally {
			// The key is removed in finally, so other tests get the camera's default parameters.
			noVgaCamera.remove("video-size-values");
		}
	}

	@Test
	public void debugScreenListsTheAppsFiles() throws Exception {
		// A three-byte file is written to the internal files directory; the debug screen lists it
		// by name.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "listed.txt").toPath(), new byte[]{1, 2, 3});
		ActivityDbgListFiles screen = Robolectric.buildActivity(ActivityDbgListFiles.class).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.tv_file_list)).getText().toString().contains("listed.txt"));
	}
}
