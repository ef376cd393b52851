/*
 * Runs a full-screen camera that takes one photo into the path given by the outputFilePath extra
 * and returns that path with RESULT_OK. onCreate builds the Fotoapparat instance and wires the
 * buttons. onStart checks camera permission before starting the camera and the orientation
 * listener, and onStop stops both. Two booleans track the lens and flash state and are flipped by
 * their buttons. updateFlashVisibility asks for capabilities again after each start and lens
 * switch. A rotation listener turns the lens and flash buttons to follow the device orientation
 * while the layout stays fixed.
 */
package de.evmevik.explicite;

import kotlin.Unit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.evmevik.mobilingressv3_1.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;

public class ActivityPhotoCapture extends AppCompatActivity {

    private Fotoapparat camera;

    /**
     * The caller must supply this extra; the capture handler builds a File from it.
     */
    private String outputFilePath;
    private boolean usingFrontCamera = false;
    private boolean flashEnabled = false;
    private ScreenRotationListener orientationListener;
    private ImageButton flashButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_capture);

        final ImageButton btnTakePicture;
        CameraView cameraView = (CameraView) findViewById(R.id.camera_view);
        flashButton = (ImageButton) findViewById(R.id.btnFlash);
        final ImageButton toggleCameraButton = (ImageButton) findViewById(R.id.btnToggleCamera);
        btnTakePicture = (ImageButton) findViewById(R.id.btnTakePicture);

        Intent intent = getIntent();
        outputFilePath = intent.getStringExtra("outputFilePath");

        camera = Fotoapparat.with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(ResolutionSelectorsKt.lowestResolution())
                .build();

        // The toggle is hidden when there is no front lens, so its click handler only runs where
        // both lenses exist.
        if( ! camera.isAvailable(LensPositionSelectorsKt.front()) ){
            toggleCameraButton.setVisibility(View.GONE);
        }

        toggleCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips both the lens and the flag; the flash button is then checked
                // again because the new lens may offer different flash modes.
                if (usingFrontCamera) {
                    camera.switchTo(LensPositionSelectorsKt.back(), CameraConfiguration.standard());
                    usingFrontCamera = false;
                } else {
                    camera.switchTo(LensPositionSelectorsKt.front(), CameraConfiguration.standard());
                    usingFrontCamera = true;
                }
                updateFlashVisibility();
            }
        });

        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second tap from starting another capture while the
                // first one is still saving.
                btnTakePicture.setEnabled(false);
                findViewById(R.id.progressBarPhoto).setVisibility(View.VISIBLE);

                final File file = new File(outputFilePath);

                camera.takePicture().saveToFile(file).whenDone(new WhenDoneListener<Unit>() {
                    @Override
                    public void whenDone(Unit result) {
                        // The result is only delivered once the file exists on disk; otherwise the
                        // activity stays open.
                        if(file.exists()) {
                            Intent intent = new Intent();
                            intent.putExtra("outputFilePath",outputFilePath);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // flashEnabled starts false, so the first tap applies on(), the next one off(),
                // alternating from then on.
                if ( ! flashEnabled) {
                    camera.updateConfiguration(UpdateConfiguration
                            .builder()
                            .flash(FlashSelectorsKt.on())
                            .build());
                    flashEnabled = true;
                } else {
                    camera.updateConfiguration(UpdateConfiguration
                            .builder()
                            .flash(FlashSelectorsKt.off())
                            .build());
                    flashEnabled = false;
                }
            }
        });

        orientationListener = new ScreenRotationListener(this) {
            @Override
            public void onRotationChanged(int currentRotation) {
                // Computes the turn still needed from the toggle button's current angle. Example:
                // with currentRotation 1 and the button at 0, the result is -90 - 0 = -90; with
                // currentRotation 0 and the button at -270, it is 0 + 270 = 270.
                float desiredRotation = currentRotation * -90 - toggleCameraButton.getRotation();
                // Wrapping by 360 makes the button take the short way: 270 becomes -90. The 181
                // bound leaves an exact half turn as it is.
                if (desiredRotation > 181f) {
                    desiredRotation -= 360f;
                } else if (desiredRotation < -181f) {
                    desiredRotation += 360f;
                }
                // Both buttons get the delta measured on the toggle button, so they only stay in
                // step while their angles match.
                toggleCameraButton.animate().rotationBy(desiredRotation).setDuration(200)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
                flashButton.animate().rotationBy(desiredRotation).setDuration(200)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        };

        fitCameraLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without camera permission only a toast is shown; enabling the orientation listener and
        // calling camera.start() are skipped.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Returning here means the orientation listener is not enabled and the camera is not
            // started.
            Toast.makeText(this, "Camera-Permission is not granted.", Toast.LENGTH_SHORT).show();
            return;
        }

        orientationListener.enable();
        camera.start();

        updateFlashVisibility();
    }

    private void fitCameraLayout() {

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutCameraResizeable);
        DisplayMetrics dime = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // The container is sized to the display's full width and height in pixels.
        lp.width = dime.widthPixels;
        lp.height = dime.heightPixels;
        layout.setLayoutParams(lp);
    }

    private void updateFlashVisibility() {
        // Hidden until the asynchronous result reports more than one flash mode.
        flashButton.setVisibility(View.GONE);
        // getCapabilities reports its result asynchronously, so the button only appears later,
        // inside the listener.
        camera.getCapabilities().whenDone(new WhenDoneListener<Capabilities>() {
            @Override
            public void whenDone(Capabilities supports) {
                // More than one flash mode means there is something to toggle; a single mode
                // leaves the button hidden.
                if (supports.getFlashModes().size() > 1) {
                    flashButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This mirrors onStart, so the camera is released whenever the screen is not visible and
        // started again on the next onStart.
        camera.stop();
        orientationListener.disable();
    }
}
