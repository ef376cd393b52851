/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.capability;

import java.util.Collection;

/** The camera's capabilities: its flash modes. */
public class Capabilities {
	private final Collection<?> flashModes;

	public Capabilities(Collection<?> flashModes) {
		this.flashModes = flashModes;
	}

	public Collection<?> getFlashModes() {
		return flashModes;
	}
}
