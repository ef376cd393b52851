/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls, under the names it calls them.
 */
package io.fotoapparat.a;

import java.util.Collection;

/** The camera's capabilities: a() its flash modes. */
public class a_2 {
	private final Collection<?> flashModes;

	public a_2(Collection<?> flashModes) {
		this.flashModes = flashModes;
	}

	public Collection<?> a() {
		return flashModes;
	}
}
