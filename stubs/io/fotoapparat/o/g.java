/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.o;

/** Lens selectors: a() front, b() back. */
public class g {
	public final boolean front;

	private g(boolean front) {
		this.front = front;
	}

	public static g a() {
		return new g(true);
	}

	public static g b() {
		return new g(false);
	}
}
