/*
 * Turns raw sensor angles into one of the four Surface rotations and calls onRotationChanged only
 * when that rotation changes. The first reading picks the nearest quarter. Later readings switch
 * only inside 60° bands around each quarter, so angles near a boundary keep the current rotation.
 */
package de.evmevik.explicite;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

abstract class ScreenRotationListener extends OrientationEventListener {
	public abstract void onRotationChanged(int degrees);
	/**
	 * -1 until the first rotation is reported.
	 */
	private int currentRotation = -1;
	private final Context context;

	ScreenRotationListener(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		if (degrees == ORIENTATION_UNKNOWN) {
			return;
		}

		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if(wm == null) {
			return;
		}

		// Sensor 350° with display rotation 1 gives 440 % 360 = 80, which falls in the ROTATION_90
		// band.
		degrees += wm.getDefaultDisplay().getRotation() * 90;
		degrees %= 360;

		int newRotation = -1;

		// Angles in the gaps, such as 30–60, leave newRotation at -1, so nothing changes.
		if (degrees >= 330 || degrees < 30) {   // normal
			newRotation = Surface.ROTATION_0;
		} else if (degrees >= 60 && degrees < 120) {    // right position
			newRotation = Surface.ROTATION_90;
		} else if (degrees >= 150 && degrees < 210) {   // reverted
			newRotation = Surface.ROTATION_180;
		} else if (degrees >= 240 && degrees < 300) {   // left position
			newRotation = Surface.ROTATION_270;
		}

		if (currentRotation == -1) {
			// The first reading uses gapless 90° bands, so it always yields a rotation.
			if (degrees >= 315 || degrees < 45) {   // normal
				newRotation = Surface.ROTATION_0;
			} else if (degrees >= 45 && degrees < 135) {    // right position
				newRotation = Surface.ROTATION_90;
			} else if (degrees >= 135 && degrees < 225) {   // reverted
				newRotation = Surface.ROTATION_180;
			} else if (degrees >= 225 && degrees < 315) {   // left position
				newRotation = Surface.ROTATION_270;
			}
		}

		if (currentRotation != newRotation && newRotation != -1 && degrees != -1) {
			currentRotation = newRotation;
			onRotationChanged(newRotation);
		}
	}
}
