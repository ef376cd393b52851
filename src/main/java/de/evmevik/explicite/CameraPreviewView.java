/*
 * Camera preview surface for an ActivityVideoCapture that sizes itself to the camera's aspect
 * ratio and turns a single-finger tap into focus and metering areas. The view owns no camera:
 * every use fetches it again from the activity through a weak reference, and the constructor
 * therefore needs that activity as its context. A surface change restarts the preview on a new
 * thread. A tap is mapped into the camera's -1000..1000 coordinate space, turned into a 100x100
 * area and written into the camera parameters.
 */
package de.evmevik.explicite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.evmevik.survey.SurveyUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback
{
    private final WeakReference<ActivityVideoCapture> activityRef;
    private final SurfaceHolder holder;

    // 100x100 area around the point, kept inside the camera's -1000..1000 range
    private static Rect getFocusArea(float x, float y)
    {
        Rect rect = new Rect();
        rect.left   = (int)x - 50;
        rect.top    = (int)y - 50;
        rect.right  = (int)x + 50;
        rect.bottom = (int)y + 50;

        // Only one side can overflow because the box is 100 wide inside a 2000 range; e.g. x=980
        // gives 930..1030, so right becomes 1000 and left 900, keeping the width at 100.
        if (rect.left < -1000)
        {
             rect.left = -1000;
            rect.right = rect.left + 100;
        }
        else if (rect.right > 1000)
        {
            rect.right = 1000;
             rect.left = rect.right - 100;
        }

        if (rect.top < -1000)
        {
             rect.top    = -1000;
            rect.bottom  = rect.top + 100;
        }
        else if (rect.bottom > 1000)
        {
            rect.bottom = 1000;
            rect.top    = rect.bottom - 100;
        }

        return rect;
    }

    public CameraPreviewView(Context context)
    {
        super(context);
        // The cast throws ClassCastException for any other context; the weak reference keeps the
        // view from holding the activity alive.
        activityRef = new WeakReference<>((ActivityVideoCapture)context);

        holder = getHolder();
        holder.addCallback(this);
        // This buffer type is required by the camera preview only on old Android versions and is
        // ignored on newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private Camera getCamera()
    {
        // The camera is looked up on every call, so a camera that the activity reopens is picked
        // up without telling this view.
        return activityRef.get().getCamera();
    }

    public void startPreview()
    {
        // Returns without action until a surface exists; any failure is logged and not rethrown,
        // so callers cannot tell whether the preview started.
        if (holder.getSurface() == null) return;
        try
        {
            getCamera().setPreviewDisplay(holder);
            getCamera().startPreview();
        }
        catch(Exception e)
        {
            SurveyUtils.logDebug("Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Before the activity has a camera there is nothing to restart.
        Camera camera = getCamera();
        if (camera == null) return;

        // The preview is stopped before it is started again so that setPreviewDisplay binds to the
        // changed surface; both steps run off the calling thread.
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                getCamera().stopPreview();
                startPreview();
            }
        };
        new Thread(r).start();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            Point displaySize = activityRef.get().getDisplaySize();
            Camera.Size size = getCamera().getParameters().getPreviewSize();

            int width;
            int height;
            // Compares aspect ratios and fits the preview to the display's height or width. E.g. a
            // 640x480 preview (1.33) on a 1920x1080 display (1.78) takes the first branch: height
            // 1080, width 640*1080/480 = 1440. On a 1080x1920 display (0.56) it takes the second:
            // width 1080, height 480*1080/640 = 810.
            if ((double)size.width / (double)size.height <= (double)displaySize.x / (double)displaySize.y)
            {
                height = displaySize.y;
                 width = size.width * displaySize.y / size.height;
            }
            else
            {
                width  = displaySize.x;
                height = size.height * displaySize.x / size.width;
            }
            // A width equal to the display's is reduced by one pixel, so the 1080 from the second
            // example above is measured as 1079.
            if (width == displaySize.x) width--;
            setMeasuredDimension(width, height);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing activity, camera or parameters, falls back to the
            // default measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Multi-touch gestures are consumed but ignored.
        if (ev.getPointerCount() != 1)
            return true;

        ActivityVideoCapture activityVideoCapture = activityRef.get();
        if (activityVideoCapture == null)
            return true;

        // Returning true for every action, ACTION_DOWN included, is what lets this view receive
        // the later ACTION_UP that does the work.
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_UP:
                // Any autofocus in progress is cancelled before the new areas are set.
                cancelFocus();

                float touchMajor = ev.getX();
                float touchMinor = ev.getY();
                // E.g. a tap at x=270 in a 1080-wide view gives 2000*270/1080-1000 = -500.
                float majorNormalized = normalizeCoordinate(touchMajor, getWidth());
                float minorNormalized = normalizeCoordinate(touchMinor, getHeight());

                // front camera is mirrored
                if (activityVideoCapture.getCameraId() == 1)
                    majorNormalized *= -1;

                Rect focusArea    = getFocusArea(majorNormalized, minorNormalized);
                List<Camera.Area> focusList = new ArrayList<>();
                // 1000 is the highest weight a Camera.Area accepts.
                focusList.add(new Camera.Area(focusArea, 1000));
                Camera.Parameters cameraParameters = getCamera().getParameters();
                String focusMode = cameraParameters.getFocusMode();

                // Focus areas are set only if the device supports them and the mode is one of
                // these four; otherwise metering areas alone are set if supported, and with
                // neither nothing changes. Only the parameters are changed here; no autoFocus call
                // is made.
                if (cameraParameters.getMaxNumFocusAreas() != 0 && focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                    focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) ||
                    focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                    focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)))
                {
                    cameraParameters.setFocusAreas(focusList);
                    if (cameraParameters.getMaxNumMeteringAreas() == 0)
                        SurveyUtils.logDebug("onTouchEvent: metering areas not supported");
                    else
                        cameraParameters.setMeteringAreas(focusList);
                    setCameraParameters(cameraParameters);
                }
                else if (cameraParameters.getMaxNumMeteringAreas() != 0)
                {
                    cameraParameters.setMeteringAreas(focusList);
                    setCameraParameters(cameraParameters);
                }
                return true;

            default:
                return true;
        }
    }

    private void cancelFocus()
    {
        try
        {
            // A RuntimeException from the camera is logged so the tap handling can go on.
            getCamera().cancelAutoFocus();
        }
        catch (RuntimeException e)
        {
            SurveyUtils.logDebug("cancelAutoFocus() failed");
            SurveyUtils.logException(e);
        }
    }

    private void setCameraParameters(Camera.Parameters cameraParameters)
    {
        try
        {
            // The camera throws RuntimeException for parameters it rejects; logging it keeps a bad
            // tap from crashing the activity.
            getCamera().setParameters(cameraParameters);
        }
        catch (RuntimeException e)
        {
            SurveyUtils.logException(e);
        }
    }

    // maps a view coordinate to the camera's -1000..1000 range
    private static float normalizeCoordinate(float coordinate, int dimension)
    {
        // E.g. on a 1080 dimension, 0 maps to -1000, 540 to 0 and 1080 to 1000; a zero dimension
        // yields infinity or NaN, because float division does not throw.
        return 2000f * coordinate / (float) dimension - 1000f;
    }
}
