/*
 * Plays the audio file named by the audioFileName extra once, starting immediately, with the
 * elapsed time on a chronometer and progress on a bar. A Handler loop polls the player position
 * every 35 ms. Playback ends and the activity finishes on completion, on the stop button, or when
 * the screen pauses; onPause stops and releases the player.
 */
package de.evmevik.explicite;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ProgressBar;

import de.evmevik.survey.SurveyUtils;
import de.evmevik.mobilingressv3_1.R;

import java.io.File;

public class ActivityPlayAudio extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    private MediaPlayer player;
    /**
     * The total length in milliseconds, read once after creation. The progress loop skips updates
     * while this is 0 or negative, as with -1 when the length is unknown.
     */
    private int duration;
    private ProgressBar progressBar;
    private final Handler handler = new Handler();

    private final Runnable progressUpdater = new Runnable() {
        // Holds the highest percent shown so far, so the bar only ever moves forward.
        float lastPercent;
        @Override
        public void run() {
            if(duration > 0) {
                // Example: position 45000 of 90000 ms gives 50.0, which the bar shows as 50.
                float percent = (float) player.getCurrentPosition() / duration * 100;

                if(percent > lastPercent) {
                    progressBar.setProgress((int)Math.floor(percent));
                    lastPercent = percent;
                }
            }
            // Posts itself again every 35 ms until onPause or onCompletion removes it.
            handler.postDelayed(this, 35);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        String path = intent.getStringExtra("audioFileName");

        findViewById(R.id.btnAudioPlayStop).setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // MediaPlayer.create returns a player that is already prepared, so start can follow
        // directly.
        player = MediaPlayer.create(this, Uri.fromFile(new File(path)));
        player.setOnCompletionListener(this);
        duration = player.getDuration();

        player.start();

        Chronometer chronometer = (Chronometer) findViewById(R.id.chronometer);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();

        handler.post(progressUpdater);
    }

    @Override
    protected void onPause() {

        // Leaving the screen ends playback for good: the loop is removed, the player stopped and
        // released, and the activity finished rather than paused.
        handler.removeCallbacks(progressUpdater);
        player.stop();
        player.release();
        finish();

        super.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer p) {
        handler.removeCallbacks(progressUpdater);
        // finish leads to onPause, which stops and releases the player.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnAudioPlayStop:
                finish(); // This calls onPause() -> stops playback
                break;
            default:
                SurveyUtils.log("onClick: unimplemented");
        }
    }
}
