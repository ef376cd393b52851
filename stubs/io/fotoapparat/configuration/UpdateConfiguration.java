/*
 * Stand-in for the Fotoapparat camera library (not served by the registry; the camera is a
 * device). Only the members ActivityPhotoCapture calls.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.selector.FlashSelectorsKt;

/** A change of the running camera's configuration, made by its builder. */
public class UpdateConfiguration {
	public FlashSelectorsKt flash;

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final UpdateConfiguration update = new UpdateConfiguration();

		public Builder flash(FlashSelectorsKt flash) {
			update.flash = flash;
			return this;
		}

		public UpdateConfiguration build() {
			return update;
		}
	}
}
