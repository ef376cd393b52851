/*
 * Records microphone audio to the path in the outputFilePath extra and returns that path with
 * RESULT_OK when the user presses stop. A recording starts on each onResume. onPause discards a
 * recording still running, deletes the file and returns RESULT_CANCELED. Cancelling takes two
 * presses within 2 seconds, tracked by cancelPending. While recording, a Handler loop passes the
 * recorder's peak amplitude to the visualizer every 50 ms. Saving and discarding both tear down
 * through stopRecording.
 */
package de.evmevik.explicite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.evmevik.survey.SurveyUtils;
import de.evmevik.survey.Translations;
import de.evmevik.mobilingressv3_1.R;

import java.io.File;
import java.io.IOException;

public class ActivityRecordAudio extends Activity implements View.OnClickListener {

    /**
     * This is true only between a successful start and stopRecording. It ends the amplitude loop
     * and decides whether onPause discards the file.
     */
    private boolean recording;
    private MediaRecorder recorder;
    private String outputFilePath;
    /**
     * The first cancel press sets this flag, and a delayed task clears it 2000 ms later.
     */
    private boolean cancelPending;

    private ImageButton pauseButton;
    private Chronometer timer;
    private long startTime;
    private RecorderVisualizerView visualizer;
    private final Handler handler = new Handler();
    private final Runnable amplitudeUpdater = new Runnable() {
        @Override
        public void run() {
            if(recording) {
                // getMaxAmplitude returns the peak since its previous call, so each sample covers
                // roughly one 50 ms interval.
                int maxAmplitude =  recorder.getMaxAmplitude();
                visualizer.addSample(maxAmplitude);
                visualizer.invalidate();
                handler.postDelayed(this, 50);
            }
        }
    };

    private Translations strings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_audio);

        strings = Translations.getInstance();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pauseButton = (ImageButton)findViewById(R.id.btnAudioRecordPause);
        timer = (Chronometer)findViewById(R.id.chronometer);

        findViewById(R.id.btnAudioRecordStop).setOnClickListener(this);
        findViewById(R.id.btnAudioRecordCancel).setOnClickListener(this);

        pauseButton.setOnClickListener(this);
        pauseButton.setVisibility(View.GONE);

        visualizer = (RecorderVisualizerView)findViewById(R.id.visualizer);

        final Intent intent = getIntent();
        outputFilePath = intent.getStringExtra("outputFilePath");
        ((TextView)findViewById(R.id.tvAudioRecord)).setText(strings.translate("audioRecord"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onPause discards an active take, a recording never carries over when the user
        // leaves and returns to the screen.
        startRecording();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnAudioRecordStop:
                saveRecording();
                break;
            case R.id.btnAudioRecordCancel:
                requestCancel();
                break;
            default:
                SurveyUtils.log("onClick: undefinded id");
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same two-press cancel instead of closing the screen right away.
        requestCancel();
    }

    @Override
    protected void onPause() {
        // saveRecording clears recording through stopRecording, so the onPause that follows its
        // finish leaves the saved file alone.
        if(recording) {
            discardRecording();
        }
        super.onPause();
    }

    private void requestCancel() {
        if(cancelPending) {
            discardRecording();
        } else {
            cancelPending = true;
            Toast.makeText(this, strings.translate("pressAgainToCancel"), Toast.LENGTH_SHORT).show();
            // Example: presses at 0 s and 1.5 s discard the recording, while a second press at 2.5
            // s only shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelPending = false;
                }
            }, 2000);
        }
    }

    private void discardRecording() {
        stopRecording();
        File file =  new File(outputFilePath);
        if(file.exists()) {
            // Removes the partial output so that a cancelled take leaves no file behind.
            file.delete();
            SurveyUtils.log("gelöscht");
        }

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void saveRecording() {
        // When stop fails, the output is treated as unusable and goes down the cancel path.
        if (!stopRecording()) {
            // Nothing usable was recorded.
            discardRecording();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("outputFilePath",outputFilePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void startRecording() {
        // Uses the same clock as the Chronometer base, so the timer starts at 00:00 when recording
        // begins.
        startTime = SystemClock.elapsedRealtime();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // MediaRecorder needs this order: the source first, then the output format, then the
        // encoder, the output file and prepare.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Records at 48 kHz with a 32 kbit/s AAC bitrate.
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioEncodingBitRate(32000);

        recorder.setOutputFile(outputFilePath);

        try {
            recorder.prepare();
            recorder.start();
            SurveyUtils.log("starting Recording!");
            recording = true;
            timer.setBase(startTime);
            timer.start();
            handler.post(amplitudeUpdater);

        } catch(IllegalStateException ise) {
            // On failure the recorder is released and the activity finishes without setResult, so
            // the caller sees RESULT_CANCELED and no path, and recording stays false.
            SurveyUtils.logDebug(ise.getMessage());
            SurveyUtils.logException(ise);
            recorder.release();
            recorder = null;
            finish();
        } catch(IOException ioe) {
            SurveyUtils.logException(ioe);
            recorder.release();
            recorder = null;
            finish();
        }
    }

    /**
     * Returns false when stop() threw, for example when nothing was captured yet.
     */
    private boolean stopRecording() {
        SurveyUtils.log("stopping Recording!");
        boolean stopped = true;
        try {
            // The null check makes repeated calls harmless. If stop() throws, it is logged and the
            // recorder is still released, and the flag and callbacks are still cleared.
            if(recorder != null) {
                recorder.stop();
            }
        } catch(Exception e) {
            SurveyUtils.logDebug("samba");
            SurveyUtils.logException(e);
            stopped = false;
        }
        if(recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        recording = false;
        handler.removeCallbacks(amplitudeUpdater);
        return stopped;
    }
}
