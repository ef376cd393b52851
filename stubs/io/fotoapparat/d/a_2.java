/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.d;

/** Camera configuration; k() the default one. */
public class a_2 {
	public static a_2 k() {
		return new a_2();
	}
}
