/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.o;

/** Resolution selectors: b() the lowest resolution. */
public class i {
	public static i b() {
		return new i();
	}
}
