/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.selector;

/** Lens selectors: front() and back(). */
public class LensPositionSelectorsKt {
	public final boolean front;

	private LensPositionSelectorsKt(boolean front) {
		this.front = front;
	}

	public static LensPositionSelectorsKt front() {
		return new LensPositionSelectorsKt(true);
	}

	public static LensPositionSelectorsKt back() {
		return new LensPositionSelectorsKt(false);
	}
}
