/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.selector;

/** Flash selectors: off() and on(). */
public class FlashSelectorsKt {
	public final boolean on;

	private FlashSelectorsKt(boolean on) {
		this.on = on;
	}

	public static FlashSelectorsKt off() {
		return new FlashSelectorsKt(false);
	}

	public static FlashSelectorsKt on() {
		return new FlashSelectorsKt(true);
	}
}
