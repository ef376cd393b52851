/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.o;

/** Flash selectors: a() off, b() on. */
public class d {
	public final boolean on;

	private d(boolean on) {
		this.on = on;
	}

	public static d a() {
		return new d(false);
	}

	public static d b() {
		return new d(true);
	}
}
