/*
 * Records a video from a chosen camera into a temporary MP4 next to the output path given in the
 * launching intent. When the take is kept, the file is renamed to that path and the path is
 * returned as the activity result. Setup runs from onCreate (views, display size, stored settings)
 * to onResume and openCamera, which opens the camera and picks the video and preview sizes. A
 * record click prepares and starts the recorder. A second click or onPause stops it and saves the
 * file. The camera, recorder, videoSize and the per-camera sizeIndexes are shared by these steps,
 * and the settings are written back to preferences in onPause.
 */
package de.evmevik.explicite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import de.evmevik.survey.SurveyUtils;
import de.evmevik.survey.Translations;
import de.evmevik.mobilingressv3_1.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Video Capture using the deprecated Camera API
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ActivityVideoCapture extends AppCompatActivity implements View.OnClickListener, OnCheckedChangeListener {

    private Chronometer recordingTimer;
    private Translations localization;
    /**
     * Final path from the intent extra outputFilePath; stopRecording puts it back into the result
     * intent.
     */
    private String outputFilePath;
    /**
     * Target of the recorder, derived in onCreate as the parent directory of outputFilePath plus
     * tmp.mp4, so /x/a.mp4 gives /x/tmp.mp4.
     */
    private String tempFilePath;
    private ScreenRotationListener orientationListener;
    private ImageButton recordButton;
    private ImageButton toggleCameraButton;
    private ImageButton settingsButton;
    private ImageButton flashButton;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    /**
     * True only between a successful mediaRecorder.start and stopRecording; back, pause and the
     * record button act on it.
     */
    private boolean isRecording;
    private boolean isFlashOn;
    /**
     * Size the recorder encodes, picked in openCamera from supportedVideoSizes; it also drives the
     * bit rate and the preview aspect ratio.
     */
    private Size videoSize;
    /**
     * Video sizes of the open camera, or its preview sizes when none are reported; the indexes
     * kept in sizeIndexes point into this list and the settings radio buttons follow its order.
     */
    private List<Size> supportedVideoSizes;
    private CameraPreviewView cameraPreview;
    /** map between cameraId and sizeIndex */
    private final SparseIntArray sizeIndexes = new SparseIntArray();
    /**
     * Full display size in pixels, filled in onCreate; only preview sizes within it are preferred.
     */
    private final Point displaySize = new Point();
    /**
     * Index passed to Camera.open; openCamera resets it to 0 once it reaches the camera count.
     */
    private int cameraId = 0;

    // Video Quality 0, 1, 2 or 3 (high, middle, low, verylow)
    private int videoQualityIndex = 2;
    /**
     * 0 best to 3 very low. Any other value takes the default (best) branch in
     * prepareMediaRecorder.
     */
    private int audioQualityIndex = 2;
    /**
     * Last rotation reported by the listener in quarter turns, 0 to 3; prepareMediaRecorder maps
     * it to an orientation hint.
     */
    private int orientation = 0;

    public int getCameraId() {
        return cameraId;
    }

    public Point getDisplaySize() {
        return displaySize;
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);

        localization = Translations.getInstance();
        // Keeps the screen from turning off while the camera runs or records.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.layoutVideoSettingsWrapper).setOnClickListener(this);
        settingsButton = (ImageButton) findViewById(R.id.btnVideoSettings);
        settingsButton.setOnClickListener(this);
        settingsButton.setVisibility(View.GONE);
        toggleCameraButton = (ImageButton) findViewById(R.id.btnToggleCamera);
        toggleCameraButton.setOnClickListener(this);

        recordingTimer = (Chronometer) findViewById(R.id.chronometer2);
        recordingTimer.setVisibility(View.GONE);

        recordButton = (ImageButton) findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(this);
        flashButton = (ImageButton) findViewById(R.id.btnFlash);
        flashButton.setOnClickListener(this);

        outputFilePath = getIntent().getStringExtra("outputFilePath");
        // Both paths depend on the extra, so the activity must be started with outputFilePath set.
        tempFilePath = new File(outputFilePath).getParent() + "/tmp.mp4";

        orientationListener = new ScreenRotationListener(this) {
            @Override
            public void onRotationChanged(int newRotation) {
                orientation = newRotation;

                View view = findViewById(R.id.layoutVideoSettingsScrollView);
                // Aims at minus 90 degrees per quarter turn of the device, less the rotation
                // already applied, so the controls counter-rotate and stay upright.
                float deg = -1 * newRotation * 90 - view.getRotation();
                // Keeps the step within about half a turn so the animation takes the short way:
                // from rotation 0 to new rotation 3, deg is -270, which becomes 90.
                if (deg > 181) {
                    deg -= 360;
                } else if (deg < -181) {
                    deg += 360;
                }
                view.animate().rotationBy(deg).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                toggleCameraButton.animate().rotationBy(deg).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                settingsButton.animate().rotationBy(deg).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                flashButton.animate().rotationBy(deg).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                recordingTimer.animate().rotationBy(deg).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        };

        Display display = getWindowManager().getDefaultDisplay();
        // getRealSize needs API 17 and covers the whole screen; older devices use getSize.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(displaySize);
        } else {
            display.getSize(displaySize);
        }
        resizeCameraLayout();

        // Restores the camera, the per-camera size indexes and both quality indexes saved by
        // onPause; without saved values camera 0 and quality index 2 are used.
        cameraId = SurveyUtils.parseIntOrZero(AppUtils.getPref("pref_camera_id", "0"));
        loadVideoSizeIndexes();
        videoQualityIndex = SurveyUtils.parseIntOrZero(AppUtils.getPref("pref_video_quality_index", "2"));
        audioQualityIndex = SurveyUtils.parseIntOrZero(AppUtils.getPref("pref_vaudio_quality_index", "2"));

        ViewGroup previewContainer = (ViewGroup) findViewById(R.id.camera_preview);
        // Only the preview view is created here; the camera itself is opened in onResume, which
        // then starts the preview on this view.
        cameraPreview = new CameraPreviewView(this);
        previewContainer.addView(cameraPreview);
    }

    /**
     * resize cameraLayout to the full display size
     */
    private void resizeCameraLayout() {
        RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.layoutCameraResizeable);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        LayoutParams params = (LayoutParams) cameraLayout.getLayoutParams();
        params.width = metrics.widthPixels ;
        params.height = metrics.heightPixels;
        cameraLayout.setLayoutParams(params);
    }

    /**
     * Parses the preference written by onPause, a list such as "0:3;1:0;" of cameraId:sizeIndex
     * pairs, into sizeIndexes; split drops the trailing empty entry.
     */
    private void loadVideoSizeIndexes() {
        // obtain size indexes
        final String strVideoSizeIndexes = AppUtils.getPref("pref_video_size_index", "");
        // An empty preference leaves sizeIndexes as it is, so openCamera falls back to its
        // defaults.
        if ("".equals(strVideoSizeIndexes.trim())) {
            return;
        }
        String[] sizeIndexList = strVideoSizeIndexes.split(";");
        sizeIndexes.clear();
        for (final String pair : sizeIndexList) {
            String[] sizeIndexSplit = pair.split(":");
            sizeIndexes.put(SurveyUtils.parseIntOrZero(sizeIndexSplit[0]), SurveyUtils.parseIntOrZero(sizeIndexSplit[1]));
        }
        SurveyUtils.log("obtainSizeIndexes: " + sizeIndexes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurveyUtils.log("onResume: ");
        orientationListener.enable();
        // The camera is opened on every resume because onPause releases it.
        openCamera();
    }

    private void releaseCaptureResources() {
        releaseMediaRecorder();
        releaseCamera();
    }

    /**
     * open prefered Camera and set Camera Parameters
     */
    private void openCamera() {
        int camerasCount = Camera.getNumberOfCameras();
        // switchCamera increments cameraId without a bound; with two cameras, id 1 becomes 2 there
        // and is reset to 0 here.
        if (cameraId >= camerasCount) {
            cameraId = 0;
        }

        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            // When the camera cannot be opened, the user sees the exception message or a fixed
            // text and the activity finishes with camera left null.
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = "Fail to connect to camera service.";
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        Camera.Parameters cameraParameters = camera.getParameters();

        // show the flash button only if torch mode is available
        List<String> flashModes = cameraParameters.getSupportedFlashModes();
        // The visibility is computed now but applied only after the parameters are set.
        int visibilityFlash = (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) ? View.VISIBLE : View.INVISIBLE;

        // focus mode
        List<String> focusModes = cameraParameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        //
        // choose Video Size
        //

        supportedVideoSizes = cameraParameters.getSupportedVideoSizes();
        if (supportedVideoSizes == null) {
            // fall back to the preview sizes if no video sizes are reported
            supportedVideoSizes = cameraParameters.getSupportedPreviewSizes();
        }
        // -1 marks a camera with no stored size index.
        int sizeIndex = sizeIndexes.get(cameraId, -1);

        // if no size Index found, check if supportedVideoSizes contains 640x480
        Size tempDefault = camera.new Size(640, 480);
        // Camera.Size compares by width and height, so contains and indexOf find any entry of
        // 640x480 and its position becomes the stored index.
        if (sizeIndex == -1 && supportedVideoSizes.contains(tempDefault)) {
            sizeIndex = supportedVideoSizes.indexOf(tempDefault);
            sizeIndexes.put(cameraId, sizeIndex);
        }
        // fall back to the first size if no index is found or the stored one is out of range
        if (sizeIndex < 0 || sizeIndex >= supportedVideoSizes.size()) {
            sizeIndex = 0;
            sizeIndexes.put(cameraId, sizeIndex);
        }

        SurveyUtils.log("openCamera: " + sizeIndexes);
        // Built from the chosen entry's width and height; a stored index of 2, for example,
        // selects the third listed size.
        videoSize = camera.new Size(supportedVideoSizes.get(sizeIndex).width, supportedVideoSizes.get(sizeIndex).height);
        SurveyUtils.logFormatted("openCamera, used Video Size %d:%d",videoSize.width,videoSize.height);

        //
        // choose PreviewSize
        //

        Size previewSize = chooseOptimalPreviewSize(cameraParameters);
        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);

        // The recording hint is part of the parameters applied on the next line, before the
        // preview starts.
        cameraParameters.setRecordingHint(true);
        camera.setParameters(cameraParameters);
        // Starts only after setParameters, so the preview runs at the chosen preview size.
        cameraPreview.startPreview();

        final View btnFlash = findViewById(R.id.btnFlash);
        btnFlash.setVisibility(visibilityFlash);
        // The camera opens with the torch off.
        isFlashOn = false;
        btnFlash.setActivated(false);
        // Layout is requested again so the preview view can adapt to the new camera and sizes.
        cameraPreview.requestLayout();
    }

    /**
     * Bits per second as pixels per frame times frames per second times bits per pixel; 640x480 at
     * 30 fps and 0.05 gives 307200 × 30 × 0.05 = 460800.
     */
    private int calculateBitRate(float bitsPerPixel, int frameRate) {
        return Math.round(videoSize.width * videoSize.height * frameRate * bitsPerPixel);
    }

    /**
     * Prefers the video size itself when the camera can preview it and it fits the display;
     * otherwise the first listed preview size that fits and has the same aspect ratio; otherwise
     * the first preview size.
     */
    private Size chooseOptimalPreviewSize(Camera.Parameters cameraParameters) {
        List<Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
        if (previewSizes.indexOf(videoSize) >= 0 && videoSize.width <= displaySize.x && videoSize.height <= displaySize.y) {
            SurveyUtils.log("chooseOptimalPreviewSize: videosize equals previewSize");
            return videoSize;
        }

        for (Size previewSize : previewSizes) {
            // Aspect check in integer math: for a 1280x720 video, 960x540 passes because 960 × 720
            // / 1280 = 540.
            if (previewSize.width <= displaySize.x && previewSize.height <= displaySize.y && previewSize.height == previewSize.width * videoSize.height / videoSize.width) {
                SurveyUtils.logFormatted("chooseOptimalPreviewSize: choosing %d:%d",previewSize.width,previewSize.height);
                return previewSize;
            }
        }

        SurveyUtils.log("chooseOptimalPreviewSize: no optimal size found");
        // This last fallback may exceed the display or differ in aspect ratio.
        return previewSizes.get(0);
    }

    @Override
    protected void onPause() {
        SurveyUtils.log("onPause: ");
        // Pausing while recording keeps the take: it is stopped and moved to the output path.
        if (isRecording) {
            SurveyUtils.log("onPause mIsRecordingVideo");
            stopRecording();
            saveRecording();
        }
        // Only the camera is released here; stopRecording has already released the recorder.
        releaseCamera();
        orientationListener.disable();

        // save the open camera, sizeIndex
        AppUtils.setPref("pref_camera_id", String.valueOf(cameraId));
        AppUtils.setPref("pref_video_quality_index", String.valueOf(videoQualityIndex));
        AppUtils.setPref("pref_vaudio_quality_index", String.valueOf(audioQualityIndex));

        // save all sizeIndexes
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sizeIndexes.size(); ++i) {
            int mapKey = sizeIndexes.keyAt(i);
            // Locale.US keeps ASCII digits so loadVideoSizeIndexes can parse them; two cameras
            // with indexes 3 and 0 give "0:3;1:0;".
            sb.append(String.format(Locale.US, "%d:%d;", mapKey, sizeIndexes.get(mapKey)));
        }
        AppUtils.setPref("pref_video_size_index", sb.toString());


        // The activity does not survive a pause: it finishes and returns whatever result was set
        // so far.
        finish();
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            case R.id.btnVideoSettings:
                showVideoSettings();
                break;

            case R.id.layoutVideoSettingsWrapper:
                hideVideoSettings();
                break;

            case R.id.btnToggleCamera:
                switchCamera();
                break;

            case R.id.btnFlash:
                toggleFlash();
                break;

            case R.id.btnRecord:
                // A second press ends the capture: the recorder stops, the temp file is moved to
                // the output path and the activity returns.
                if (isRecording) {
                    stopRecording();
                    saveRecording();
                    finish();
                } else {
                    startRecording();
                }
                break;

            default:
                SurveyUtils.log("onClick: unimplemented click for id " + viewId);
                break;
        }
    }

    private void hideVideoSettings() {
        findViewById(R.id.layoutVideoSettingsWrapper).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the resolution list on each opening from supportedVideoSizes of the open camera,
     * then selects the stored resolution and both quality options and shows the panel.
     */
    private void showVideoSettings() {
        // translate all labels
        ((TextView) findViewById(R.id.strCameraVideoSettings)).setText(localization.translate("strCameraVideoSettings"));
        ((TextView) findViewById(R.id.strVideoResolution)).setText(localization.translate("strVideoResolution"));
        ((TextView) findViewById(R.id.strVideoQuality)).setText(localization.translate("strVideoQuality"));
        ((TextView) findViewById(R.id.strCameraAudioSettings)).setText(localization.translate("strCameraAudioSettings"));
        ((TextView) findViewById(R.id.strAudioQuality)).setText(localization.translate("strAudioQuality"));

        // prepare the video sizes
        final RadioGroup resolutionGroup = (RadioGroup) findViewById(R.id.radioGroupVideoResolution);

        // get the radioButton minwidth from the first existing button
        RadioButton dummyButton = (RadioButton) resolutionGroup.getChildAt(0);
        // The minimum width is read before the buttons are removed; getMinimumWidth needs API 16,
        // so older devices use 0.
        int btnMinWidth = (Build.VERSION.SDK_INT >= 16) ? dummyButton.getMinimumWidth() : 0;

        // remove the child views from the RadioGroup
        resolutionGroup.removeAllViews();
        for (int i = 0, sizesLength = supportedVideoSizes.size(); i < sizesLength; i++) {
            final RadioButton rb = new RadioButton(this);
            int width = supportedVideoSizes.get(i).width;
            int height = supportedVideoSizes.get(i).height;

            int gcd = SurveyUtils.gcd(width, height);
            // Label shows the size and its reduced ratio, so 1280x720 with gcd 80 reads "1280:720
            // (16:9)".
            rb.setText(String.format(Locale.US, "%d:%d (%d:%d)", width, height, width / gcd, height / gcd));
            rb.setMinWidth(btnMinWidth);
            // Captured per button; the button's position equals the index into
            // supportedVideoSizes.
            final int sizeIndex = i;
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the resolution already in use does nothing.
                    if (sizeIndexes.get(cameraId, -1) == sizeIndex) {
                        return;
                    }
                    // disable Radio Buttons
                    for (int childIdx = 0; childIdx < resolutionGroup.getChildCount(); childIdx++) {
                        resolutionGroup.getChildAt(childIdx).setEnabled(false);
                    }
                    // A new size needs a fresh camera: resources are released first, the index is
                    // stored, and openCamera reads it from sizeIndexes.
                    releaseCaptureResources();
                    sizeIndexes.put(cameraId, sizeIndex);
                    openCamera();

                    // enable Radio Buttons
                    for (int childIdx = 0; childIdx < resolutionGroup.getChildCount(); childIdx++) {
                        resolutionGroup.getChildAt(childIdx).setEnabled(true);
                    }
                }
            });
            resolutionGroup.addView(rb);
        }

        // check the current resolution
        int currentVideoSizeIndex = sizeIndexes.get(cameraId, 0);
        // openCamera always leaves an entry for the open camera, so the default 0 is used only if
        // no camera has been opened.
        resolutionGroup.check(resolutionGroup.getChildAt(currentVideoSizeIndex).getId());


        // translate VideoQuality Options
        RadioGroup vQualityGroup = (RadioGroup) findViewById(R.id.radioGroupVideoQuality);
        for (int i = 0; i < vQualityGroup.getChildCount(); i++) {
            ((RadioButton) vQualityGroup.getChildAt(i)).setText(localization.translate("strCameraQuality" + i));
        }
        // On the first opening the option is checked before any listener is attached; child
        // position i equals quality index i.
        vQualityGroup.check(vQualityGroup.getChildAt(videoQualityIndex).getId());
        vQualityGroup.setOnCheckedChangeListener(this);

        // translate AudioQuality Options
        RadioGroup aQualityGroup = (RadioGroup) findViewById(R.id.radioGroupAudioQuality);
        for (int i = 0; i < aQualityGroup.getChildCount(); i++) {
            ((RadioButton) aQualityGroup.getChildAt(i)).setText(localization.translate("strCameraQuality" + i));
        }
        aQualityGroup.check(aQualityGroup.getChildAt(audioQualityIndex).getId());
        aQualityGroup.setOnCheckedChangeListener(this);

        // finally show the layout
        findViewById(R.id.layoutVideoSettingsWrapper).setVisibility(View.VISIBLE);
    }

    /**
     * Alternates between torch and off; the button is visible only when the camera supports torch
     * mode.
     */
    private void toggleFlash() {
        Camera.Parameters params = camera.getParameters();
        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            isFlashOn = false;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            isFlashOn = true;
        }
        // keep the button state in sync with the flash mode
        flashButton.setActivated(isFlashOn);
        camera.setParameters(params);
    }

    private void switchCamera() {
        View toggle = findViewById(R.id.btnToggleCamera);
        // The toggle is hidden while the camera is swapped so it cannot be pressed twice in a row.
        toggle.setVisibility(View.INVISIBLE);

        // The recorder and camera are released before cameraId advances, and openCamera resets it
        // to 0 past the last camera.
        releaseCaptureResources();
        cameraId++;

        openCamera();

        toggle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        SurveyUtils.log("onBackPressed: ");
        // Back during recording discards the take: the temp file is removed and RESULT_CANCELED
        // replaces the RESULT_OK set by stopRecording.
        if (isRecording) {
            stopRecording();
            // delete temp File
            File tmpFile = new File(tempFilePath);
            if (tmpFile.exists()) {
                tmpFile.delete();
                SurveyUtils.log("onBackPressed: gel\u00f6scht");
            }
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    /**
     * Moves the temp recording to outputFilePath; when there is no temp file nothing is moved and
     * the result set earlier stays.
     */
    private void saveRecording() {
        SurveyUtils.log("stopRecordingVideoOk: ");

        File destinaion = new File(outputFilePath);
        File source = new File(tempFilePath);
        if (source.exists()) {
            source.renameTo(destinaion);
        }
    }

    private void stopRecording() {
        SurveyUtils.log("stopRecordingVideo: ");
        // Disabled first so the button cannot be pressed again while the recorder stops.
        recordButton.setEnabled(false);
        // Prepare Result Intent to add the Filename
        Intent intent = new Intent();
        intent.putExtra("outputFilePath", outputFilePath);
        setResult(Activity.RESULT_OK, intent);


        // The timer is stopped and hidden before the recorder stops.
        recordingTimer.stop();
        recordingTimer.setVisibility(View.GONE);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet; the take is discarded.
            SurveyUtils.logException(e);
            new File(tempFilePath).delete();
            setResult(RESULT_CANCELED);
        }
        // Releasing the recorder also locks the camera again for preview use.
        releaseMediaRecorder();
        isRecording = false;
    }

    private void startRecording() {
        recordButton.setEnabled(false);

        // disable flash and settings during recording
        flashButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        toggleCameraButton.setVisibility(View.GONE);

        // When prepare fails, the recorder is already released and the record button stays
        // disabled.
        if (prepareMediaRecorder()) {
            try {
                recordButton.setEnabled(true);
                recordButton.setActivated(true);
                recordingTimer.setBase(SystemClock.elapsedRealtime());
                recordingTimer.start();
                recordingTimer.setVisibility(View.VISIBLE);
                // The timer starts just before the recorder; if start throws, the handler below
                // undoes the timer and button state.
                mediaRecorder.start();
                isRecording = true;
            } catch (Exception e) {
                SurveyUtils.logException(e);
                // As after a failed prepare: the recorder is released and the button stays disabled.
                releaseMediaRecorder();
                recordingTimer.stop();
                recordingTimer.setVisibility(View.GONE);
                recordButton.setActivated(false);
                recordButton.setEnabled(false);
            }
        } else {
            SurveyUtils.logDebug("Fail in prepareMediaRecorder()");
        }
    }

    /**
     * New Approch with videoSize
     *
     * @return success
     */
    private boolean prepareMediaRecorder() {
        // Configures a recorder in the order MediaRecorder requires: camera, sources, output
        // format, encoders, encoding settings, size and file, then prepare.
        mediaRecorder = new MediaRecorder();

        // The camera must be unlocked before the recorder can use it; releaseMediaRecorder locks
        // it again.
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set output format and encoders
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);


        // Step 4: VideoQuality
        // vQuality 0: H
        // vQuality 1: M
        // vQuality 2: L
        // vQuality 3: V_L
        // aQuality 0: best
        // aQuality 1: middle
        // aQuality 2: low
        // aQuality 3: very low

        switch (videoQualityIndex) {
            // Any index other than 1 to 3 takes the high branch; at 1280x720 index 2 gives 1280 ×
            // 720 × 30 × 0.05 = 1382400 bits per second.
            case 1:
                // Video Quality M
                mediaRecorder.setVideoEncodingBitRate(calculateBitRate(0.075f, 30));
                mediaRecorder.setVideoFrameRate(30);
                break;
            case 2:
                // Video Quality L
                mediaRecorder.setVideoEncodingBitRate(calculateBitRate(0.05f, 30));
                mediaRecorder.setVideoFrameRate(30);
                break;
            case 3:
                // Video Quality V_L
                mediaRecorder.setVideoEncodingBitRate(calculateBitRate(0.03f, 15));
                mediaRecorder.setVideoFrameRate(15);
                break;
            default:
                // Video Quality H
                mediaRecorder.setVideoEncodingBitRate(calculateBitRate(0.1f, 30));
                mediaRecorder.setVideoFrameRate(30);
                break;
        }

        switch (audioQualityIndex) {
            case 1:
                // Audio Middle
                mediaRecorder.setAudioEncodingBitRate(128000);
                mediaRecorder.setAudioChannels(2);
                mediaRecorder.setAudioSamplingRate(48000);
                break;
            case 2:
                // Audio Low
                mediaRecorder.setAudioEncodingBitRate(128000);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioSamplingRate(24000);
                break;
            case 3:
                // Audio Very Low
                mediaRecorder.setAudioEncodingBitRate(12200);
                mediaRecorder.setAudioChannels(1);
                mediaRecorder.setAudioSamplingRate(8000);
                break;

            default:
                // Audio Best
                mediaRecorder.setAudioEncodingBitRate(256000);
                mediaRecorder.setAudioChannels(2);
                mediaRecorder.setAudioSamplingRate(48000);
                break;
        }

        // The size chosen in openCamera, which also determines the bit rates above.
        mediaRecorder.setVideoSize(videoSize.width, videoSize.height);

        // Step 5: Set the output file
        mediaRecorder.setOutputFile(tempFilePath);

        // Step 6: Set infinit recording
        mediaRecorder.setMaxDuration(0);
        // A limit of zero turns off both the duration and the file size limit.
        mediaRecorder.setMaxFileSize(0);

        // Maps the screen rotation to a clockwise hint; for camera 1 the quarter-turn cases are
        // swapped, giving 270 for rotation 1 and 90 for rotation 3, and rotation 0 sets no hint.
        switch (orientation) {
            case 1:
                if (cameraId == 1)
                    mediaRecorder.setOrientationHint(270);
                else
                    mediaRecorder.setOrientationHint(90);

                break;
            case 2:
                mediaRecorder.setOrientationHint(180);
                break;
            case 3:
                if (cameraId == 1)
                    mediaRecorder.setOrientationHint(90);
                else
                    mediaRecorder.setOrientationHint(270);
                break;

            default:
            case 0:
                break;
        }

        // Step 7: Prepare configured MediaRecorder
        try {
            // On failure the recorder is released, which also locks the camera again, and the
            // caller gets false.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            SurveyUtils.logException(e);
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            SurveyUtils.logException(e);
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    private void releaseMediaRecorder() {
        // Does nothing when no recorder exists, so it can run after a failed prepare or after
        // stopRecording.
        if (mediaRecorder != null) {
            // clear recorder configuration
            mediaRecorder.reset();
            // release the recorder object
            mediaRecorder.release();
            mediaRecorder = null;
            // Lock camera for later use i.e taking it back from MediaRecorder
            if (camera != null) {
                camera.lock();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int rdGroupId = radioGroup.getId();
        // The child index equals the quality index 0..3 used in prepareMediaRecorder.
        int position = radioGroup.indexOfChild((RadioButton) radioGroup.findViewById(checkedId));

        switch (rdGroupId) {
            case R.id.radioGroupAudioQuality:
                audioQualityIndex = position;
                break;

            case R.id.radioGroupVideoQuality:
                videoQualityIndex = position;
                break;

            default:
                SurveyUtils.log("onCheckedChanged: undefinded radiogroup " + radioGroup);
                break;
        }
    }
}
