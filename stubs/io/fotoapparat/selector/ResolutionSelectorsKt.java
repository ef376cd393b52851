/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.selector;

/** Resolution selectors: lowestResolution(). */
public class ResolutionSelectorsKt {
	public static ResolutionSelectorsKt lowestResolution() {
		return new ResolutionSelectorsKt();
	}
}
